// Stand-in for a renamed library type (not served under this name): a no-argument function.
package F3

interface a_2 {
    fun a(): Any
}
