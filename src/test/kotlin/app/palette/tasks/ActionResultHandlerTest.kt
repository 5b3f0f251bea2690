/*
 * Checks ActionResultHandler in its listener form and in its BLE-reply form. Every answer given to
 * the shared MethodChannel.Result is appended to replies: the result for success and the code for
 * error.
 */
package app.palette.tasks

import com.signify.hue.flutterreactiveble.PluginController
import com.signify.hue.flutterreactiveble.ProtobufModel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActionResultHandlerTest {
    private val replies = mutableListOf<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun error(code: String, message: String?, details: Any?) { replies += code }
        override fun notImplemented() { replies += "notImplemented" }
    }
    private val controller = PluginController()

    @Test
    fun notifiesTheListenerThenAnswers() {
        val notified = mutableListOf<U1.e_2>()
        val holder = S1.e_2().apply { f = S1.e_2.Listener { notified += it } }
        val target = U1.e_2()
        // Kind 1 passes target to the holder's listener and answers success with null.
        ActionResultHandler(holder, target, result, 1).invoke(null)
        assertSame(target, notified.single())
        assertEquals(listOf<Any?>(null), replies)
        // Without a listener nothing is answered.
        assertThrows(NullPointerException::class.java) { ActionResultHandler(S1.e_2(), target, result, 1).invoke(null) }
        // The throw came before any answer, so the count stays at one.
        assertEquals(1, replies.size)
    }

    @Test
    fun handsBleRepliesToThePlugin() {
        val priority = ProtobufModel.ChangeConnectionPriorityRequest("lamp", 1)
        // Kind 2 with a null value answers the device and priority map; with an exception it
        // answers the ble_request_failed error code.
        ActionResultHandler(result, controller, priority, 2).invoke(null)
        ActionResultHandler(result, controller, priority, 2).invoke(IllegalStateException("lost"))
        val discover = ProtobufModel.DiscoverServicesRequest("lamp")
        // Kind 3 with a value answers the services list, and with null it answers
        // discover_services_failed; kind 4 answers the requested MTU.
        ActionResultHandler(result, controller, discover, 3).invoke(d2.v(listOf("F000")))
        ActionResultHandler(result, controller, discover, 3).invoke(null)
        ActionResultHandler(result, controller, ProtobufModel.NegotiateMtuRequest("lamp", 185), 4).invoke(null)
        assertEquals(
            listOf(
                mapOf("deviceId" to "lamp", "priority" to 1), "ble_request_failed",
                mapOf("deviceId" to "lamp", "services" to listOf("F000")), "discover_services_failed",
                mapOf("deviceId" to "lamp", "mtuSize" to 185),
            ),
            replies,
        )
        // Kind 2 paired with a discover request fails with ClassCastException instead of
        // answering.
        assertThrows(ClassCastException::class.java) { ActionResultHandler(result, controller, discover, 2).invoke(null) }
    }
}
