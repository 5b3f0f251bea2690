/*
 * Maps one listener type onto eight fixed calls chosen by kind. Kind 0 reports failure to a
 * MethodChannel.Result with payload as the message. Every other branch passes payload and the cast
 * value to a static method on DeviceConnector or ReactiveBleClient.
 */
package app.palette

import com.signify.hue.flutterreactiveble.ble.DeviceConnector
import com.signify.hue.flutterreactiveble.ble.EstablishConnectionResult
import com.signify.hue.flutterreactiveble.ble.ReactiveBleClient
import functions.ActionSelectionListener
import io.flutter.plugin.common.MethodChannel

/** Dispatches fixed callback/result variants from one shared lambda type. */
class DispatchInvoker(
    private val payload: String,
    private val kind: Int,
) : ActionSelectionListener {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        // Each branch casts value to the type it expects, and a wrong type throws
        // ClassCastException; the List casts check only for List. Any kind other than 0 to 6 takes
        // the last branch.
        return when (kind) {
            0 -> (value as MethodChannel.Result).error("native_palette_png_generate_failed", payload, null)
            1 -> DeviceConnector.d(payload, value as List<String>)
            2 -> DeviceConnector.x(payload, value as List<String>)
            3 -> {
                ReactiveBleClient.f(payload, value as Int)
            }
            4 -> ReactiveBleClient.A(payload, value as EstablishConnectionResult)
            5 -> ReactiveBleClient.z(payload, value as Throwable)
            6 -> ReactiveBleClient.u(payload, value as ByteArray)
            else -> ReactiveBleClient.h(payload, value as ByteArray)
        }
    }
}
