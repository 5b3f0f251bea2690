// Stand-in for a renamed library type (not served under this name): a one-argument function.
package F3

interface c_2 {
    operator fun invoke(value: Any?): Any?
}
