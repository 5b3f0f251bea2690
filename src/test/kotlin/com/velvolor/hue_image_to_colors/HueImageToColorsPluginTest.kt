/*
 * Drives the hue_image_to_colors plug-in through a loopback messenger, calling its channel methods
 * as Dart would and checking the replies. Each call goes out on a MethodChannel of the same name
 * and reaches the handler the plug-in registers in onAttachedToEngine. The call then ends in a
 * Reply whose latch await waits on while running the main looper. The fake texture registry hands
 * out numbered entries and records which were drawn and released, and drawGate can stall a draw so
 * a test can create textures while one runs. Every test starts attached and ends detached through
 * the @Before and @After hooks.
 */
package com.velvolor.hue_image_to_colors

import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Base64
import com.velvolor.example.FileImageDecoderShadow
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HueImageToColorsPluginTest {
    /**
     * Records how one call ended; done drops to zero on any outcome, so await can tell a reply has
     * come. notImplemented leaves onMainThread false, since only success and error check the
     * looper.
     */
    class Reply : MethodChannel.Result {
        val done = CountDownLatch(1)
        var value: Any? = null
        var code: String? = null
        var notImplemented = false
        var onMainThread = false

        override fun success(result: Any?) { value = result; onMainThread = Looper.myLooper() == Looper.getMainLooper(); done.countDown() }
        override fun error(code: String, message: String?, details: Any?) { this.code = code; onMainThread = Looper.myLooper() == Looper.getMainLooper(); done.countDown() }
        override fun notImplemented() { notImplemented = true; done.countDown() }
    }

    /**
     * Ids whose entry the plug-in released, in order; tests compare it with the ids that create
     * returned.
     */
    private val released = mutableListOf<Long>()
    /**
     * Ids of entries whose texture was asked for; draws fill it off the test thread, hence a
     * concurrent set.
     */
    private val drawn = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()
    /**
     * A latch of count 0 lets draws through at once; a test swaps in a count of 1 to hold draws
     * until it counts down, and volatile lets the drawing thread see the swap.
     */
    @Volatile private var drawGate = CountDownLatch(0)
    private val registry = object : TextureRegistry {
        private var next = 0L

        override fun createSurfaceTexture() = object : TextureRegistry.SurfaceTextureEntry {
            // Ids start at 1 and rise by one per create, so the first texture a test creates gets
            // id 1.
            private val id = ++next
            private val texture = SurfaceTexture(id.toInt())
            override fun id() = id
            // A draw starts by asking for the texture; drawGate holds it there.
            override fun surfaceTexture() = texture.also { drawn += id; drawGate.await(10, TimeUnit.SECONDS) }
            override fun release() { released += id }
        }
    }
    /**
     * The plug-in and the test's channel share this messenger, so invokeMethod reaches the handler
     * the plug-in set under the same channel name.
     */
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, registry)
    private val plugin = HueImageToColorsPlugin()
    private val channel = MethodChannel(messenger, "hue_image_to_colors")
    private val dir = Files.createTempDirectory("plugin").toFile()

    @Before
    fun attach() = plugin.onAttachedToEngine(binding)

    @After
    fun detach() = plugin.onDetachedFromEngine(binding)

    /**
     * Sends without running the main looper, so a reply the plug-in posts there stays pending
     * until await runs it.
     */
    private fun send(method: String, arguments: Any? = null) = Reply().also { channel.invokeMethod(method, arguments, it) }

    // Replies from the workers are posted to the main looper, which runs them while this waits.
    private fun await(reply: Reply) = reply.also {
        val deadline = System.currentTimeMillis() + 10_000
        while (!it.done.await(5, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        // Fails the test if no reply came within the ten seconds.
        assertEquals(0, it.done.count)
    }

    private fun call(method: String, arguments: Any? = null) = await(send(method, arguments))

    private val anchor = mapOf("x" to 0.0, "y" to 0.0, "r" to 255, "g" to 0, "b" to 0, "weight" to 1.0)
    /**
     * Defaults to size 64 and wheelRadius 30; the extra pairs come after these, so a repeated key
     * in extra overrides the default.
     */
    private fun texture(vararg extra: Pair<String, Any?>) = mapOf("size" to 64, "wheelRadius" to 30, *extra)

    @Test
    fun attachesAndDetachesTheChannel() {
        assertTrue(call("noSuchMethod").notImplemented)
        val id = call("nativePickerTextureCreate", texture()).value as Long
        // Detaching must release every live texture and drop the channel handler, so the next call
        // falls back to the messenger's notImplemented.
        plugin.onDetachedFromEngine(binding)
        assertEquals(listOf(id), released)
        assertTrue(call("nativePickerTextureCapabilities").notImplemented)
        // Reattaches so that the @After detach runs against an attached plug-in.
        plugin.onAttachedToEngine(binding)
    }

    @Test
    @Config(shadows = [FileImageDecoderShadow::class])
    fun decodesImagesToBgr888() {
        val image = BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB)
        // Opaque pixel with R 0x33, G 0x66 and B 0x99, so its BGR bytes are 99 66 33.
        image.setRGB(0, 0, 0xFF336699.toInt())
        // Half-transparent pixel with R 0xFF, G 0x00 and B 0x10: the expected bytes 10 00 FF show
        // that alpha is dropped and the colour channels are kept unchanged.
        image.setRGB(1, 0, 0x80FF0010.toInt())
        val file = File(dir, "in.png").also { ImageIO.write(image, "png", it) }
        // The decode leaves the main thread: the handler returns before the reply, which comes back on it.
        val pending = send("decodeImageToBgr888", mapOf("path" to file.path))
        assertEquals(1, pending.done.count)
        assertTrue(await(pending).onMainThread)
        @Suppress("UNCHECKED_CAST")
        val decoded = pending.value as Map<String, Any?>
        // The stride is width times three bytes, here 2 × 3 = 6.
        assertEquals(listOf(2, 1, 6), listOf(decoded["width"], decoded["height"], decoded["stride"]))
        val bgr = Base64.decode(decoded["bgrBase64"] as String, Base64.NO_WRAP)
        assertArrayEquals(byteArrayOf(0x99.toByte(), 0x66, 0x33, 0x10, 0, 0xFF.toByte()), bgr)
        // An empty path is rejected as bad_args, while a missing file and a text file named .png
        // both give decode_failed.
        assertEquals("bad_args", call("decodeImageToBgr888", mapOf("path" to "")).code)
        assertEquals("decode_failed", call("decodeImageToBgr888", mapOf("path" to File(dir, "none.png").path)).code)
        File(dir, "bad.png").writeText("not an image")
        assertEquals("decode_failed", call("decodeImageToBgr888", mapOf("path" to File(dir, "bad.png").path)).code)
    }

    @Test
    fun createsUpdatesAndDisposesTextures() {
        // A create without size fails.
        assertEquals("texture_create_failed", call("nativePickerTextureCreate", mapOf("wheelRadius" to 3)).code)
        val id = call("nativePickerTextureCreate", texture("anchors" to listOf(anchor))).value as Long
        val temperature = call("nativePickerTextureCreate", texture("temperatureWheel" to true)).value as Long
        assertEquals(2, setOf(id, temperature).size)
        assertNull(call("nativePickerTextureUpdate", texture("textureId" to id, "temperatureWheel" to true)).code)
        // An update fails with no textureId, with an id never created, or with a valid id but no
        // size and wheelRadius.
        assertEquals("texture_update_failed", call("nativePickerTextureUpdate", texture()).code)
        assertEquals("texture_update_failed", call("nativePickerTextureUpdate", texture("textureId" to 99)).code)
        assertEquals("texture_update_failed", call("nativePickerTextureUpdate", mapOf("textureId" to id)).code)
        // Dispose needs a textureId; given one, it releases only that entry, and later updates to
        // that entry fail.
        assertEquals("bad_args", call("nativePickerTextureDispose", emptyMap<String, Any>()).code)
        assertNull(call("nativePickerTextureDispose", mapOf("textureId" to id)).code)
        assertEquals(listOf(id), released)
        assertEquals("texture_update_failed", call("nativePickerTextureUpdate", texture("textureId" to id)).code)
    }

    @Test
    fun drawsEveryTextureCreatedWhileADrawRuns() {
        // Holds the first draw inside surfaceTexture(); the three creates still get their replies,
        // so create does not wait for the draw to finish.
        drawGate = CountDownLatch(1)
        val ids = (1..3).map { call("nativePickerTextureCreate", texture()).value as Long }
        // Once released, every texture created during the held draw must be drawn too; the draws
        // run off this thread, so the set is polled.
        drawGate.countDown()
        val deadline = System.currentTimeMillis() + 10_000
        while (drawn.size < ids.size && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(ids.toSet(), drawn.toSet())
    }

    @Test
    fun reportsCapabilitiesDebugInfoAndDrawErrors() {
        assertEquals(true, (call("nativePickerTextureCapabilities").value as Map<*, *>)["supported"])
        // A special wheel with a session token and palette stops records debug info; the expected
        // text prints positions to three decimals and RGB as floats.
        call("nativePickerTextureCreate", texture("specialWheel" to true, "specialSessionToken" to "s1", "paletteStops" to listOf(anchor)))
        val debug = call("nativePickerTextureLastDebugInfo").value as String
        assertTrue(debug, debug.startsWith("[HueNativePickerTexture] session=s1\nanchors=1\n#0 pos=(0.000,0.000) rgb=(255.0,0.0,0.0)"))
        call("nativePickerTextureCreate", texture("specialWheel" to true, "temperatureWheel" to true, "anchors" to listOf(anchor)))
        // A wheel that is both special and temperature leaves no debug info, even with anchors
        // given.
        assertNull(call("nativePickerTextureLastDebugInfo").value)

        // A texture with no size fails to draw on the worker; the next create clears the error.
        call("nativePickerTextureCreate", mapOf("size" to 0, "wheelRadius" to 0))
        val deadline = System.currentTimeMillis() + 10_000
        while (call("nativePickerTextureLastError").value == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue((call("nativePickerTextureLastError").value as String).contains("size must be positive"))
        call("nativePickerTextureCreate", texture())
        assertNull(call("nativePickerTextureLastError").value)
    }

    @Test
    fun generatesPalettePngs() {
        // A blue anchor at the far corner (1, 1), opposite the red one at (0, 0).
        val blue = mapOf("x" to 1.0, "y" to 1.0, "r" to 0, "g" to 0, "b" to 255, "weight" to 1.0)
        val generated = call(
            "nativePalettePngGenerate",
            mapOf("size" to 8, "anchors" to listOf(anchor, blue), "imageDirectory" to dir.path, "defaultName" to "p.png"),
        )
        assertTrue(generated.onMainThread)
        // The reply is the PNG's path, which is imageDirectory joined with defaultName.
        assertEquals(File(dir, "p.png").path, generated.value)
        val png = ImageIO.read(File(generated.value as String))
        assertEquals(8, png.width)
        // The corners take the anchors' colours: (0, 0) maps to the first pixel and (1, 1) to the
        // last one, pixel 7 of 8.
        assertEquals(0xFFFF0000.toInt(), png.getRGB(0, 0))
        assertEquals(0xFF0000FF.toInt(), png.getRGB(7, 7))
        // Size 0 fails, and this error reply also arrives on the main thread.
        val failed = call("nativePalettePngGenerate", mapOf("size" to 0))
        assertEquals("native_palette_png_failed", failed.code)
        assertTrue(failed.onMainThread)
    }
}
