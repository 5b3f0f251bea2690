// Stand-in for a renamed library class (not served under this name): the value handed to
// S1.e_2's listener.
package U1

class e_2
