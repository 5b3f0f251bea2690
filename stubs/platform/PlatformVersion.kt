// Stand-in for a renamed platform helper (not served under this name).
package platform

object PlatformVersion {
    val sdkInt: Int? get() = android.os.Build.VERSION.SDK_INT
}
