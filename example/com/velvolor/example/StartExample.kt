package com.velvolor.example

import android.Manifest
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.palette.tasks.PacketCodec
import com.velvolor.Velvolor.HueQuickActionsWidgetProvider
import com.velvolor.Velvolor.R
import com.velvolor.Velvolor.VelvoLorWidgetLargeProvider
import com.velvolor.Velvolor.VelvoLorWidgetMediumProvider
import com.velvolor.Velvolor.VelvoLorWidgetProvider
import com.velvolor.hue_image_to_colors.HueImageToColorsPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start: plays the hosts' part under Robolectric. As the Flutter engine it attaches the
 * plug-in and sends each channel method; as the launcher it binds the widgets, updates them and
 * taps a tile, with the lamp stand-in answering over BLE. Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoderShadow::class])
class StartExample {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dir = context.cacheDir

    /**
     * Runs the main-looper tasks due within millis of the paused clock and advances the clock;
     * with the default 0 it runs only what is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun run() {
        runPlugin()
        runWidgets()
    }

    private fun runPlugin() {
        val engine = FlutterEngine(context)
        engine.plugins.add(HueImageToColorsPlugin())
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "hue_image_to_colors")
        // Sends one call and waits up to about 10 s. Error and notImplemented become strings, so
        // the caller gets a printable value, or null when nothing arrived in time.
        fun send(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
            var reply: Any? = null
            val done = CountDownLatch(1)
            channel.invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result; done.countDown() }
                override fun error(code: String, message: String?, details: Any?) { reply = "error $code: $message"; done.countDown() }
                override fun notImplemented() { reply = "notImplemented"; done.countDown() }
            })
            // Replies from the plug-in's workers are posted to the main looper: run it while waiting.
            val deadline = System.currentTimeMillis() + 10_000
            // Stops on a reply or at the deadline; a timeout raises nothing and leaves reply null.
            while (!done.await(5, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) idle()
            println("plugin  $method -> $reply")
            return reply
        }

        // A 2×2 image with one red, one green, one blue and one white pixel, written as PNG for
        // the decode call.
        val image = BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).apply {
            setRGB(0, 0, 0xFF0000); setRGB(1, 0, 0x00FF00); setRGB(0, 1, 0x0000FF); setRGB(1, 1, 0xFFFFFF)
        }
        val imageFile = File(dir, "sample.png").also { ImageIO.write(image, "png", it) }
        send("decodeImageToBgr888", mapOf("path" to imageFile.path))
        send("decodeImageToBgr888", mapOf("path" to File(dir, "missing.png").path))
        // Two anchors given as x, y, r, g, b and weight maps; the texture and PNG calls reuse
        // them.
        val anchors = listOf(
            mapOf("x" to 0.2, "y" to 0.3, "r" to 255, "g" to 120, "b" to 0, "weight" to 1.0),
            mapOf("x" to 0.8, "y" to 0.7, "r" to 40, "g" to 90, "b" to 255, "weight" to 0.5),
        )
        val textureId = send(
            "nativePickerTextureCreate",
            mapOf("size" to 256, "wheelRadius" to 120, "specialWheel" to true, "specialSessionToken" to "demo", "anchors" to anchors),
        )
        send("nativePickerTextureLastDebugInfo")
        send("nativePickerTextureUpdate", mapOf("textureId" to textureId, "size" to 256, "wheelRadius" to 120, "temperatureWheel" to true))
        send("nativePickerTextureUpdate", mapOf("textureId" to 999, "size" to 256, "wheelRadius" to 120))
        send("nativePickerTextureCapabilities")
        send("nativePickerTextureLastError")
        send("nativePickerTextureDispose", mapOf("textureId" to textureId))
        send(
            "nativePalettePngGenerate",
            mapOf("size" to 64, "wheelRadius" to 30, "anchors" to anchors, "imageDirectory" to dir.path, "defaultName" to "palette.png", "stage" to "demo"),
        )
        engine.plugins.removeAll()
    }

    private fun runWidgets() {
        val lamp = "AA:BB:CC:DD:EE:01"
        // The scene's stored packet is command 0x20 with payload 3, Base64-encoded without line
        // breaks as the scene JSON carries it.
        val scene = Base64.encodeToString(PacketCodec.buildPacket(0x20, byteArrayOf(3)), Base64.NO_WRAP)
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("widget_devices", """[{"id":"$lamp","name":"Desk Lamp","is_on":false,"supports_fast_connection":false}]""")
            .putString("widget_scenes", """[{"id":"relax","name":"Relax","colors_hex":["#FF8800","#3366FF"],"packet_base64":"$scene"}]""")
            .putString("hue_action_3_id", "reading").putString("hue_action_3_label", "Reading")
            .apply {
                // Widgets 1 to 3 all point at the lamp with the same four actions, scene:relax
                // being the fourth.
                for (id in 1..3) putString("smart_widget_config_$id", """{"device_id":"$lamp","actions":["turn_on","turn_off","toggle","scene:relax"]}""")
            }
            .commit()
        val manager = AppWidgetManager.getInstance(context)
        val widgets = listOf(
            1 to VelvoLorWidgetProvider::class.java,
            2 to VelvoLorWidgetMediumProvider::class.java,
            3 to VelvoLorWidgetLargeProvider::class.java,
            4 to HueQuickActionsWidgetProvider::class.java,
        )
        // Each id is bound to its provider before updating, so the shadow manager has a view for
        // getViewFor. The update intent goes straight to a new provider instance, whose
        // AppWidgetProvider.onReceive hands the ids to onUpdate.
        for ((id, provider) in widgets) {
            shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })
            (provider.getDeclaredConstructor().newInstance() as AppWidgetProvider).onReceive(
                context,
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
            )
            println("widget  ${provider.simpleName} #$id shows: ${describe(shadowOf(manager).getViewFor(id))}")
        }

        // The Flutter side turns the action down, so the tap goes to the lamp over BLE.
        val engine = FlutterEngine(context)
        // With an engine cached under this id, the provider sends the tap over ACTION_CHANNEL
        // instead of falling back at once.
        FlutterEngineCache.getInstance().put(VelvoLorWidgetProvider.FLUTTER_ENGINE_ID, engine)
        MethodChannel(engine.dartExecutor.binaryMessenger, VelvoLorWidgetProvider.ACTION_CHANNEL)
            .setMethodCallHandler { call, result -> println("flutter ${call.method} ${call.arguments} -> false"); result.success(false) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // tile_4 of the medium widget #2 carries the fourth configured action, scene:relax.
        shadowOf(manager).getViewFor(2).requireViewById<View>(R.id.tile_4).performClick()
        idle()
        println("widget  tapped Relax: ${describe(shadowOf(manager).getViewFor(2))}")
        // Blocks until the app has opened a GATT connection to the lamp, then wraps that
        // connection.
        val device = Lamp.await(lamp)
        // Reports the connection to the app's callback; the next write read is printed as the
        // pairing request.
        device.connect()
        println("lamp    pairing request ${hex(device.lastWrite)}")
        // Advances the main-looper clock by 1.2 s, so main-thread steps scheduled within that time
        // run before the next write is read.
        idle(1_200)
        println("lamp    status request ${hex(device.lastWrite)}")
        // The lamp answers with status 00. In the awaiting step, GattSession writes such an 0x01
        // packet back unchanged, and the next print reads the last write as the power-on.
        device.answer()
        println("lamp    power-on ${hex(device.lastWrite)}")
        // Confirming power-on makes the session send its first action packet, the scene; the print
        // then shows whether the connection was closed.
        device.answer()
        println("lamp    scene packet ${hex(device.lastWrite)}, connection closed: ${device.closed}")
        idle()
        // Reads widget 2's outcome from its tokens: a running token left means unfinished, a
        // failure token means failure, and neither means success.
        val ended = if (prefs.contains("widget_running_token_2")) "still running" else if (prefs.contains("widget_failure_token_2")) "failure" else "success"
        println("widget  run ended: $ended; shows: ${describe(shadowOf(manager).getViewFor(2))}")
        FlutterEngineCache.getInstance().put(VelvoLorWidgetProvider.FLUTTER_ENGINE_ID, null)
    }

    /**
     * Each byte becomes two upper-case hex digits, so 0xAE, 0x00 gives "AE 00"; a null array gives
     * null.
     */
    private fun hex(bytes: ByteArray?) = bytes?.joinToString(" ") { "%02X".format(it) }

    /** The visible texts and images of a widget, in layout order. */
    private fun describe(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> {
            val inner = (0 until view.childCount).map { describe(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
            // Only groups with an id report their background, and only when it came from a
            // resource; 0 means none.
            val background = view.background?.takeIf { view.id != View.NO_ID }?.let { shadowOf(it).createdFromResId } ?: 0
            if (background > 0) "[${context.resources.getResourceEntryName(background)}: $inner]" else inner
        }
        view is TextView -> "\"${view.text}\"".takeIf { view.text.isNotEmpty() } ?: ""
        // Gives <entry name> for a resource drawable, <image> for any other drawable, and nothing
        // when there is no drawable.
        view is ImageView -> view.drawable?.let { d ->
            shadowOf(d).createdFromResId.takeIf { it > 0 }?.let { "<${context.resources.getResourceEntryName(it)}>" } ?: "<image>"
        } ?: ""
        else -> ""
    }
}
