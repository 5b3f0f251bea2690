/*
 * Reads the insets from the WindowManager's current window metrics and wraps them with a null
 * second argument; currentWindowMetrics needs API level 30.
 */
package app.display

import android.content.Context
import android.view.WindowManager
import insets.WindowInsetsWrapper

/** Reads current window insets from WindowMetrics. */
object WindowInsetsHelper {
    fun currentInsets(context: Context): WindowInsetsWrapper {
        val windowManager = context.getSystemService(WindowManager::class.java)
        val insets = windowManager.currentWindowMetrics.windowInsets
        return WindowInsetsWrapper.wrap(insets, null)
    }
}
