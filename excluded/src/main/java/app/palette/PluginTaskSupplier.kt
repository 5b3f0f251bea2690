/*
 * Runs one of three fixed tasks chosen by kind, casting owner to the type that task needs, so a
 * mismatched owner throws ClassCastException.
 */
package app.palette

import android.os.Build
import com.velvolor.hue_image_to_colors.HueImageToColorsPlugin
import component.ComponentHost
import component.ComponentHostState
import functions.MainThreadAction

/** Runs one fixed plugin task with a single shared lambda type. */
class PluginTaskSupplier(
    private val kind: Int,
    private val owner: Any,
) : MainThreadAction {
    /**
     * Any kind other than 0 or 1 wraps owner as a ComponentHost in a new ComponentHostState.
     */
    override fun execute(): Any? = when (kind) {
        0 -> {
            val plugin = owner as HueImageToColorsPlugin
            val context = plugin.appContext
            val result = runCatching {
                // Builds versionName(versionCode), e.g. "1.4(27)". A null versionName becomes "0",
                // and any failure such as a missing package yields "unknown" through runCatching.
                context.packageManager.getPackageInfo(context.packageName, 0).let { info ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        "${info.versionName ?: "0"}(${info.longVersionCode})"
                    } else {
                        @Suppress("DEPRECATION")
                        "${info.versionName ?: "0"}(${info.versionCode})"
                    }
                }
            }
            result.getOrElse { "unknown" }
        }
        1 -> {
            val plugin = owner as HueImageToColorsPlugin
            // Each session is released before the map is cleared; clearing first would drop them
            // unreleased.
            for (session in plugin.textureSessions.values) {
                session.release()
            }
            plugin.textureSessions.clear()
        }
        else -> ComponentHostState(owner as ComponentHost)
    }
}
