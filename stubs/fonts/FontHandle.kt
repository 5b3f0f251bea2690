// Stand-in for a renamed font library class (not served under this name).
package fonts

class FontHandle
