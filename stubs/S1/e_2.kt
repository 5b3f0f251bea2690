// Stand-in for a renamed library class (not served under this name): holds the listener that
// ActionResultHandler's kind 1 notifies.
package S1

class e_2 {
    var f: Listener? = null

    fun interface Listener {
        fun a(target: U1.e_2)
    }
}
