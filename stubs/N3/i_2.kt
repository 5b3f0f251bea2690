// Stand-in for a renamed library function (not served under this name).
package N3

object i_2 {
    /** The scene id of a "scene:<id>" action; other ids come back as they are. */
    @JvmStatic
    fun w0(actionId: String): String = actionId.removePrefix("scene:")
}
