/*
 * Turns a Flutter `MethodChannel` reply into one Boolean for `ActionResultHandler`. Only a `true`
 * success result passes true; null, non-Boolean, error and `notImplemented` all pass false.
 */
package app.palette.tasks

import io.flutter.plugin.common.MethodChannel

class ResultCallbackAdapter(
    private val handler: ActionResultHandler
) : MethodChannel.Result {

    override fun success(result: Any?) {
        val success = result as? Boolean ?: false
        handler.invoke(success)
    }

    override fun error(code: String, message: String?, details: Any?) {
        handler.invoke(false)
    }

    override fun notImplemented() {
        handler.invoke(false)
    }
}
