// Stand-in for a renamed compat helper (not served under this name).
package compat

import android.content.Context

object DeviceIdHelper {
    @JvmStatic
    fun getOpPackageName(context: Context): String = context.opPackageName
}
