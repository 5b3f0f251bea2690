// Stand-in for a renamed library interface (not served under this name): start and stop events.
package callback

interface StateCallback {
    fun onStart()

    fun onStop()
}
