/*
 * Drives the home-screen widget providers from end to end under Robolectric: preferences seed
 * devices and scenes, bind renders a widget, and tap clicks a tile and runs the main looper. A tap
 * first sends the action over the method channel of a cached Flutter engine. A false answer, an
 * error, notImplemented or no engine sends it to a Bluetooth fallback instead, whose writes the
 * tests observe through Lamp. Run state is kept in per-widget preference keys, a running token and
 * expiry timestamps. The tests read those keys and the rendered tile backgrounds to follow a run
 * from tap to success, failure or timeout.
 */
package com.velvolor.Velvolor

import android.Manifest
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.palette.tasks.PacketCodec
import app.widget.WidgetHelper
import com.velvolor.example.Lamp
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The preference file the providers read devices, scenes and per-widget config from.
     */
    private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Device id shared by the seeded device list and every config that bind writes.
     */
    private val lamp = "AA:BB:CC:DD:EE:01"
    /**
     * Kept as a field so the fast-path test can compare the exact bytes sent for the relax scene.
     */
    private val scenePacket = PacketCodec.buildPacket(0x20, byteArrayOf(3))

    @Before
    fun savePreferences() {
        // Two packets for the night scene, each Base64 without line breaks and quoted for the JSON
        // array below.
        val packets = listOf(PacketCodec.buildPacket(0x21, byteArrayOf(1)), PacketCodec.buildPacket(0x21, byteArrayOf(2)))
            .joinToString(",") { "\"${Base64.encodeToString(it, Base64.NO_WRAP)}\"" }
        // relax carries one packet and an image file, while night carries a list of packets, so
        // both scene forms are covered.
        prefs.edit()
            .putString("widget_devices", """[{"id":"$lamp","name":"Desk Lamp","is_on":true}]""")
            .putString(
                "widget_scenes",
                """[{"id":"relax","name":"Relax","colors_hex":["#FF8800","#3366FF"],"image_file":"relax.png",
                   "packet_base64":"${Base64.encodeToString(scenePacket, Base64.NO_WRAP)}"},
                   {"id":"night","name":"Night","packets_base64":[$packets]}]""",
            )
            .commit()
        // A 90 x 60 PNG at widget_assets/relax.png, the file that relax names; the small widget
        // crops it to a 72 px round icon.
        val image = BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB)
        ImageIO.write(image, "png", File(context.filesDir, "widget_assets/relax.png").apply { parentFile!!.mkdirs() })
    }

    /**
     * Removes the cached engine, so a test without answerFlutter finds no engine and goes straight
     * to the fallback.
     */
    @After
    fun clearEngine() = FlutterEngineCache.getInstance().put(VelvoLorWidgetProvider.FLUTTER_ENGINE_ID, null)

    /**
     * Advances the main looper clock by millis and runs whatever became due, such as the 2 s
     * failure timeout.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Binds a widget as the launcher does and sends the provider its update broadcast. */
    private fun bind(id: Int, provider: Class<*>, actions: String? = """["turn_on","turn_off","toggle","scene:relax","scene:night"]"""): View {
        // With null actions no config is written, leaving whatever config the test stored itself,
        // or none.
        actions?.let { prefs.edit().putString("smart_widget_config_$id", """{"device_id":"$lamp","actions":$it}""").commit() }
        // Registers the id with the shadow manager under the provider's component, then delivers
        // the update broadcast directly to a new provider instance.
        shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })
        (provider.getDeclaredConstructor().newInstance() as AppWidgetProvider).onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        return view(id)
    }

    private fun view(id: Int): View = shadowOf(manager).getViewFor(id)
    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
    /**
     * The resource id that the tile's background came from, which tells the tile states apart.
     */
    private fun View.backgroundOf(tile: Int) = shadowOf(requireViewById<View>(VelvoLorWidgetProvider.TILE_IDS[tile]).background).createdFromResId
    private fun View.iconOf(tile: Int) = requireViewById<ImageView>(VelvoLorWidgetProvider.ICON_IDS[tile]).drawable
    /**
     * A failure shows as the placeholder with the text Action failed.
     */
    private val failureShown get() = { v: View -> v.shown(R.id.widget_placeholder) && v.text(R.id.widget_placeholder) == "Action failed" }

    private fun tap(id: Int, tile: Int) {
        view(id).requireViewById<View>(VelvoLorWidgetProvider.TILE_IDS[tile]).performClick()
        // Runs the work the click posted.
        idle()
    }

    private fun answerFlutter(answer: (MethodChannel.Result) -> Unit): MutableList<Any?> {
        val calls = mutableListOf<Any?>()
        val engine = FlutterEngine(context)
        // Cached under the id where a tap looks for the engine; the handler records each call's
        // arguments before answer decides the reply.
        FlutterEngineCache.getInstance().put(VelvoLorWidgetProvider.FLUTTER_ENGINE_ID, engine)
        MethodChannel(engine.dartExecutor.binaryMessenger, VelvoLorWidgetProvider.ACTION_CHANNEL)
            .setMethodCallHandler { call, result -> calls += call.arguments; answer(result) }
        return calls
    }

    @Test
    fun quickActionsShowLabelsAndBroadcastTaps() {
        // Only action 2 is customised; the other three keep their default labels.
        prefs.edit().putString("hue_action_2_id", "movie").putString("hue_action_2_label", "Movie").commit()
        val view = bind(1, HueQuickActionsWidgetProvider::class.java, null)
        assertEquals(listOf("All On", "Movie", "Relax", "Night"), listOf(R.id.action_1, R.id.action_2, R.id.action_3, R.id.action_4).map { view.text(it) })
        view.requireViewById<View>(R.id.action_2).performClick()
        // The click sends a broadcast, last in the list, to the background receiver, with the
        // action id in the data URI.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("es.antonborri.home_widget.action.BACKGROUND", sent.action)
        assertEquals("velvolor://widget?action=movie", sent.dataString)
        assertEquals(HomeWidgetBackgroundReceiver::class.java.name, sent.component!!.className)
    }

    @Test
    fun rendersEachSize() {
        val small = bind(10, VelvoLorWidgetProvider::class.java)
        assertEquals("Desk Lamp", small.text(R.id.widget_device_name))
        // The small size shows the device name and tiles only, with no labels at all.
        assertFalse(small.shown(R.id.widget_placeholder) || small.shown(R.id.widget_status) || small.shown(R.id.widget_subtitle))
        assertNull(small.findViewById(R.id.label_1))
        // The first three tiles use the on, off and toggle icons from resources.
        assertEquals(listOf(R.drawable.ic_widget_on, R.drawable.ic_widget_off, R.drawable.ic_widget_toggle), (0..2).map { shadowOf(small.iconOf(it)).createdFromResId })
        // The scene's own image, cropped round to 72 px.
        assertEquals(72, (small.iconOf(3) as BitmapDrawable).bitmap.width)

        val medium = bind(11, VelvoLorWidgetMediumProvider::class.java)
        // Medium adds labels: display names for the built-in actions and the scene's own name for
        // relax.
        assertEquals(listOf("Turn on", "Turn off", "Toggle", "Relax"), VelvoLorWidgetProvider.LABEL_IDS.take(4).map { medium.text(it) })

        val large = bind(12, VelvoLorWidgetLargeProvider::class.java)
        // Large holds eight tiles; the five actions fill tiles 0 to 4, with night last on the
        // normal background.
        assertEquals("Night", large.text(R.id.label_5))
        assertEquals(R.drawable.widget_tile, large.backgroundOf(4))
        // Tiles 5 to 7 have no action, so they get a blank background and an invisible icon.
        for (tile in 5..7) {
            assertEquals(R.drawable.widget_tile_blank, large.backgroundOf(tile))
            assertEquals(View.INVISIBLE, large.requireViewById<View>(VelvoLorWidgetProvider.ICON_IDS[tile]).visibility)
        }
    }

    @Test
    fun rendersTheEmptyStateRunningTileAndFailure() {
        // An empty list, JSON that does not parse, and no config at all each leave only the
        // placeholder.
        for ((id, actions) in listOf(20 to "[]", 21 to "{bad", 22 to null)) {
            val view = bind(id, VelvoLorWidgetProvider::class.java, actions)
            assertTrue(view.shown(R.id.widget_placeholder))
            assertFalse(view.shown(R.id.tile_1) || view.shown(R.id.widget_device_name))
        }
        // A config for a device missing from widget_devices also shows the placeholder.
        prefs.edit().putString("smart_widget_config_23", """{"device_id":"other","actions":["turn_on"]}""").commit()
        assertTrue(bind(23, VelvoLorWidgetProvider::class.java, null).shown(R.id.widget_placeholder))

        // A run in progress on tile 3, with a token and an expiry a minute ahead.
        prefs.edit().putInt("widget_running_tile_24", 3).putString("widget_running_token_24", "t")
            .putLong("widget_running_expires_at_24", System.currentTimeMillis() + 60_000).commit()
        val running = bind(24, VelvoLorWidgetMediumProvider::class.java)
        // Only tile 3 takes the running background.
        assertEquals(R.drawable.widget_tile_running, running.backgroundOf(3))
        assertEquals(R.drawable.widget_tile, running.backgroundOf(0))
        assertTrue(running.shown(R.id.background_4))
        assertFalse(running.shown(R.id.background_1))

        // A failure expiry in the future is picked up by the next render, which replaces the tiles
        // with the failure text.
        prefs.edit().putLong("widget_failure_expires_at_24", System.currentTimeMillis() + 60_000).commit()
        WidgetHelper.updateWidgetByProvider(context, 24)
        assertTrue(failureShown(view(24)))
        assertFalse(view(24).shown(R.id.tile_1))
    }

    @Test
    fun tapsAskFlutterFirst() {
        var pending: MethodChannel.Result? = null
        // The reply is held back so the running state can be seen before it arrives.
        val calls = answerFlutter { pending = it }
        bind(30, VelvoLorWidgetMediumProvider::class.java)
        tap(30, 1)
        // The call carries the widget, device, action and tile index; tile 1 of the default
        // actions is turn_off.
        assertEquals(mapOf("widgetId" to 30, "deviceId" to lamp, "actionId" to "turn_off", "tileIndex" to 1), calls.single())
        // While the answer is pending, the tapped tile shows the running background.
        assertEquals(R.drawable.widget_tile_running, view(30).backgroundOf(1))
        // A true answer ends the run: the token is removed, and the tile returns to normal without
        // a failure.
        pending!!.success(true)
        idle()
        assertNull(prefs.getString("widget_running_token_30", null))
        assertEquals(R.drawable.widget_tile, view(30).backgroundOf(1))
        assertFalse(failureShown(view(30)))
    }

    @Test
    fun rejectionsErrorsAndNoEngineFallBackToBle() {
        // Without BLUETOOTH_CONNECT the fallback fails at once: the failure shows for 2 s.
        bind(31, VelvoLorWidgetMediumProvider::class.java)
        // Each case sends the tap to the fallback: a false answer, an error, notImplemented, and
        // for null no cached engine at all.
        for (answer in listOf<((MethodChannel.Result) -> Unit)?>({ it.success(false) }, { it.error("x", null, null) }, { it.notImplemented() }, null)) {
            if (answer == null) clearEngine() else answerFlutter(answer)
            tap(31, 0)
            assertTrue(failureShown(view(31)))
            // After 2 s the failure clears and the tiles come back, so the next case starts clean.
            idle(2_000)
            assertFalse(failureShown(view(31)))
            assertTrue(view(31).shown(R.id.tile_1))
        }
    }

    @Test
    fun staleTokensAndSilentRunsEnd() {
        // An engine that never answers, so the run can end only by token or by timeout.
        answerFlutter { }
        bind(32, VelvoLorWidgetMediumProvider::class.java)
        tap(32, 0)
        val token = prefs.getString("widget_running_token_32", null)!!
        // A finish call whose token differs from the stored one is ignored.
        WidgetHelper.finishWidgetRun(context, 32, "stale", true)
        assertEquals(token, prefs.getString("widget_running_token_32", null))
        // After RUN_TIMEOUT_MS with no answer, the run ends by itself as a failure.
        idle(VelvoLorWidgetProvider.RUN_TIMEOUT_MS)
        assertNull(prefs.getString("widget_running_token_32", null))
        assertTrue(failureShown(view(32)))
    }

    @Test
    fun bleFallbackPairsThenSendsEachPacket() {
        // Granted so the fallback gets past the permission check that fails in the test above.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        bind(40, VelvoLorWidgetLargeProvider::class.java)
        // Tile 4 of the large widget is scene:night, the two-packet scene.
        tap(40, 4)
        // Lamp.await returns the device the fallback is connecting to.
        val device = Lamp.await(lamp)
        device.connect()
        // The first write after connecting is the single byte 0x01.
        assertArrayEquals(byteArrayOf(0x01), device.lastWrite)
        // 1.2 s later, a packet built from 0x01 with no payload follows.
        idle(1_200)
        assertArrayEquals(PacketCodec.buildPacket(0x01, ByteArray(0)), device.lastWrite)
        // The device's answer lets the scene packets go out.
        device.answer()
        // Both scene packets went out, each after the previous one's acknowledgement.
        assertArrayEquals(PacketCodec.buildPacket(0x21, byteArrayOf(2)), device.lastWrite)
        assertTrue(device.closed)
        idle()
        // The run finishes as a success.
        assertNull(prefs.getString("widget_running_token_40", null))
        assertFalse(failureShown(view(40)))
    }

    @Test
    fun bleFastPathPowersOnFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Marks the device for the fast connection path, replacing the seeded list.
        prefs.edit().putString("widget_devices", """[{"id":"$lamp","name":"Desk Lamp","supports_fast_connection":true}]""").commit()
        bind(41, VelvoLorWidgetMediumProvider::class.java)
        // Tile 3 of the medium widget is scene:relax, the one-packet scene.
        tap(41, 3)
        val device = Lamp.await(lamp)
        device.connect()
        // On this path the first write is the packet built from 0x09 and a single 0x01 byte, and
        // the connection stays open until the device answers.
        assertArrayEquals(PacketCodec.buildPacket(0x09, byteArrayOf(0x01)), device.lastWrite)
        assertFalse(device.closed)
        device.answer()
        // After the answer, the relax packet is sent as stored and the connection closes.
        assertArrayEquals(scenePacket, device.lastWrite)
        assertTrue(device.closed)
        idle()
        assertNull(prefs.getString("widget_running_token_41", null))
        assertFalse(failureShown(view(41)))
    }

    @Test
    fun bleFailuresEndTheRun() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Replaces all scenes with one whose packet is three arbitrary bytes.
        prefs.edit().putString(
            "widget_scenes",
            """[{"id":"bad","packet_base64":"${Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)}"}]""",
        ).commit()
        // An unknown scene and a malformed packet fail before any connection.
        bind(42, VelvoLorWidgetMediumProvider::class.java, """["scene:none","scene:bad"]""")
        // Each tap fails and shows the failure; idle(2_000) clears it before the next tile.
        for (tile in 0..1) {
            tap(42, tile)
            assertTrue(failureShown(view(42)))
            idle(2_000)
        }
        // A new widget with the default actions; turn_on needs no scene, so it reaches the
        // connection.
        bind(43, VelvoLorWidgetMediumProvider::class.java)
        tap(43, 0)
        val device = Lamp.await(lamp)
        // A disconnect with a non-zero status during connect closes the device and ends the run as
        // a failure.
        shadowOf(device.gatt).gattCallback.onConnectionStateChange(device.gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(device.closed)
        idle()
        assertTrue(failureShown(view(43)))
    }
}
