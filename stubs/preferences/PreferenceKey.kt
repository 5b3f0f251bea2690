// Stand-in for a renamed preferences key (not served under this name).
package preferences

data class PreferenceKey(val name: String)
