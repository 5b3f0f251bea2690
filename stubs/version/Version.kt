// Stand-in for a renamed version class (not served under this name).
package version

data class Version(val major: Int, val preRelease: String?, val minor: Int, val bugfix: Int)
