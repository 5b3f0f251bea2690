// Stand-in for a renamed lifecycle owner type (not served under this name).
package owners

interface ViewTreeOwner
