/*
 * Bundles several callbacks into one function object. `kind` picks the branch, and `primary`,
 * `secondary` and `tertiary` are cast to the types that branch needs, so a caller must pass
 * matching objects. Kind 0 takes a Boolean reply about a widget action and runs the native
 * fallback when the reply is false. Kinds 2, 3 and the rest forward the captured
 * `MethodChannel.Result`, `PluginController` and request to `PluginController` functions, together
 * with `value`.
 */
package app.palette.tasks

import android.util.Log
import com.signify.hue.flutterreactiveble.PluginController
import com.signify.hue.flutterreactiveble.ProtobufModel
import io.flutter.plugin.common.MethodChannel

// Callback whose behaviour is selected by [kind]
class ActionResultHandler(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val kind: Int
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                // `value` must be a Boolean, which is what `ResultCallbackAdapter` always
                // supplies. `false` covers a reply of false, a Flutter error and `notImplemented`.
                val accepted = value as Boolean
                if (!accepted) {
                    Log.w("WidgetBle", "Widget action rejected by Flutter: deviceId=${primary as String}")
                    (secondary as FallbackBleAction).invoke()
                } else {
                    (tertiary as BleExecutionTask).invoke(true)
                }
                return Unit
            }
            1 -> {
                // Kind 1 ignores `value`. It hands `target` to the listener, then replies
                // `success(null)` on the captured result.
                val target = secondary as U1.e_2
                val result = tertiary as MethodChannel.Result
                val listener = (primary as S1.e_2).f
                listener!!.a(target)
                result.success(null)
                return Unit
            }
            2 -> {
                // The `PluginController` function's return value is passed back unchanged as this
                // callback's result.
                return PluginController.p(
                    primary as MethodChannel.Result,
                    secondary as PluginController,
                    tertiary as ProtobufModel.ChangeConnectionPriorityRequest,
                    value as Throwable?
                )
            }
            3 -> {
                return PluginController.y(
                    primary as MethodChannel.Result,
                    secondary as PluginController,
                    tertiary as ProtobufModel.DiscoverServicesRequest,
                    value as d2.v?
                )
            }
            
            else -> {
                // The else branch catches kind 4 and every other kind not listed above.
                return PluginController.s(
                    primary as MethodChannel.Result,
                    secondary as PluginController,
                    tertiary as ProtobufModel.NegotiateMtuRequest,
                    value as Throwable?
                )
            }
        }
    }
}
