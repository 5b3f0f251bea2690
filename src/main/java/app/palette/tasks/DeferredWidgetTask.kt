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
                val ctx = context
                val wid = widgetId
                val tok = token
                WidgetHelper.finishWidgetRun(ctx, wid, tok, false)
            }
            else -> {
                val ctx = context
                val wid = widgetId
                val tok = token
                val prefs = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val expectedKey = "widget_failure_token_$wid"
                // Clears only when the stored token still matches, so a newer failure with a
                // different token survives. The token and its expiry are removed together.
                if (prefs.getString(expectedKey, null) == tok) {
                    prefs.edit()
                        .remove(expectedKey)
                        .remove("widget_failure_expires_at_$wid")
                        .apply()
                    WidgetHelper.updateWidgetByProvider(ctx, wid)
                }
            }
        }
    }
}
