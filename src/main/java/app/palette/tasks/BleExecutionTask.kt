package app.palette.tasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.widget.WidgetHelper

// Reports the end of one widget run; the widget is updated on the main thread.
class BleExecutionTask(
    private val context: Context,
    private val widgetId: Int,
    private val token: String,
) {
    operator fun invoke(success: Boolean) {
        Handler(Looper.getMainLooper()).post {
            WidgetHelper.finishWidgetRun(context, widgetId, token, success)
        }
    }
}
