/*
 * Runnable that either ends a widget run or clears one widget's stored failure state, for the
 * given widget id and token.
 */
package app.palette.tasks

import android.content.Context
import app.widget.WidgetHelper

class DeferredWidgetTask(
    val context: Context,
    val widgetId: Int,
    val token: String,
    val command: Int
) : Runnable {
    override fun run() {
        // Command 0 ends a run that never reported as a failure. Every other value clears a
        // failure state.
        when (command) {
            0 -> {
                WidgetHelper.finishWidgetRun(context, widgetId, token, false)
            }
            else -> {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val expectedKey = "widget_failure_token_$widgetId"
                // The failure entries are cleared only when the stored token equals this task's
                // token. A task queued for an older failure therefore does nothing once a newer
                // token has replaced it. A missing key reads as null and never matches.
                if (prefs.getString(expectedKey, null) == token) {
                    prefs.edit()
                        .remove(expectedKey)
                        .remove("widget_failure_expires_at_$widgetId")
                        .apply()
                    // The widget is redrawn only after its failure entries have actually been
                    // removed.
                    WidgetHelper.updateWidgetByProvider(context, widgetId)
                }
            }
        }
    }
}
