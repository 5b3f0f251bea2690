// Stand-in for a renamed library function (not served under this name).
package u3

object g_2 {
    /** The first four elements (all of them when there are fewer). */
    @JvmStatic
    fun e0(array: IntArray): IntArray = array.copyOf(minOf(4, array.size))
}
