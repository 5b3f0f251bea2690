/*
 * Serves the "hue_image_to_colors" method channel: it decodes image files into Base64 BGR bytes,
 * runs picker textures registered with Flutter's texture registry, and asks the native library to
 * write palette PNGs. Channel calls are dispatched by onMethodCall, which checks arguments, passes
 * slow work to single-worker executors and sends the reply back through runOnMainThread. Each
 * texture id maps to a TextureSession in textureSessions, and pendingDraws collapses rapid updates
 * so each texture draws only its latest request. onAttachedToEngine must run first, because it
 * sets the lateinit context, registry and channel; onDetachedFromEngine closes every session and
 * shuts the executors down.
 */
package com.velvolor.hue_image_to_colors

import app.palette.ColorAnchor
import app.palette.PickerTextureRequest
import palette.TextureSession

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Surface

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 桥接 Flutter 通道并提供原生 OpenGL 取色纹理渲染能力。
 */
class HueImageToColorsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    private lateinit var context: Context
    private lateinit var textureRegistry: TextureRegistry

    /**
     * Returned to Dart by nativePickerTextureLastError; creating a texture resets it to null.
     */
    internal var lastError: String? = null
    /**
     * Holds the summary from describeSpecialSession for the most recent create or update. It
     * becomes null when that request is not a special wheel with anchors.
     */
    private var lastDebugInfo: String? = null

    /**
     * Bound to the main looper, so posted blocks run on the thread that Flutter channel replies
     * are sent from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Keyed by the id of the texture registry entry. It is a plain map, so it is read and changed
     * from the main thread: handlers run there, and the detach and dispose removals are posted
     * there.
     */
    private val textureSessions = linkedMapOf<Long, TextureSession>()
    /**
     * One worker with an unbounded queue. Each texture has at most one waiting draw, which takes
     * the texture's latest request from pendingDraws: while a draw runs, a newer request replaces
     * the waiting one, so rapid updates collapse to the latest without dropping another texture's.
     */
    private val textureExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    )
    /**
     * Maps a texture id to the newest request still waiting to be drawn. A missing key means no
     * draw task is queued for that texture.
     */
    private val pendingDraws = ConcurrentHashMap<Long, PickerTextureRequest>()
    /**
     * Like the other executors below, this runs its tasks one at a time in submission order.
     * Keeping separate executors lets one kind of work run while another kind is busy.
     */
    private val temperatureExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    )
    /**
     * Runs image decodes, so two decode requests never run at the same time.
     */
    private val pickerExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    )
    /**
     * Runs palette PNG generation, so a slow generation does not delay decodes or texture draws.
     */
    private val palettePngExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    )

    private val anchorsLock = Any()
    /**
     * Anchor lists waiting for a worker, keyed by string. Every access goes through anchorsLock.
     */
    private val pendingAnchors = mutableMapOf<String, List<ColorAnchor>>()

    /**
     * The lazy value is not synchronized, and it reads context, so the first access has to come
     * after onAttachedToEngine.
     */
    internal val cacheDirectory by lazy(LazyThreadSafetyMode.NONE) { context.cacheDir }

    // 每个线程复用的摘要实例。
    private val digestHolder = object : ThreadLocal<MessageDigest>() {
        // Each thread gets its own instance, because a MessageDigest keeps internal state between
        // updates.
        override fun initialValue(): MessageDigest = MessageDigest.getInstance("SHA-256")
    }

    /**
     * 取出指定键的待处理锚点，供工作线程取用。
     */
    internal fun takePendingAnchors(key: String): List<ColorAnchor> = synchronized(anchorsLock) {
        // Removing the entry means each stored list is handed out once; a second take of the same
        // key, or an unknown key, gives an empty list.
        pendingAnchors.remove(key)?.toList()
            ?: emptyList()
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Uses the application context so the plugin holds no Activity.
        context = binding.applicationContext
        textureRegistry = binding.textureRegistry
        channel = MethodChannel(binding.binaryMessenger, "hue_image_to_colors")
        // Method calls are accepted only after the context and registry above have been set.
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Sessions are closed on the main thread, where the map is otherwise changed, and the map
        // is emptied so a late call finds no session.
        runOnMainThread {
            textureSessions.values.forEach { it.close() }
            textureSessions.clear()
        }
        // shutdown lets tasks already queued finish but rejects new ones, so an execute after
        // detach throws RejectedExecutionException.
        textureExecutor.shutdown()
        temperatureExecutor.shutdown()
        pickerExecutor.shutdown()
        palettePngExecutor.shutdown()
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown method names get notImplemented. The two LastError and LastDebugInfo calls
        // return the stored value directly, which may be null.
        when (call.method) {
            "decodeImageToBgr888" -> handleDecodeImage(call, result)
            "nativePickerTextureCreate" -> handleCreatePickerTexture(call, result)
            "nativePickerTextureUpdate" -> handleUpdatePickerTexture(call, result)
            "nativePickerTextureDispose" -> handleDisposePickerTexture(call, result)
            "nativePickerTextureCapabilities" -> handleCapabilities(result)
            "nativePickerTextureLastError" -> result.success(lastError)
            "nativePickerTextureLastDebugInfo" -> result.success(lastDebugInfo)
            "nativePalettePngGenerate" -> handleGeneratePalettePng(call, result)
            else -> result.notImplemented()
        }
    }

    private fun handleDecodeImage(call: MethodCall, result: MethodChannel.Result) {
        // The path must be non-blank here; whether the file exists is checked later, on the
        // worker.
        val path = call.argument<String>("path")
        if (path.isNullOrBlank()) {
            result.error("bad_args", "Missing file path", null)
            return
        }

        // Decoding runs on the picker worker; the reply is posted back to the main thread.
        pickerExecutor.execute {
            try {
                // A missing file (from require) or an undecodable image throws, and that message
                // is sent back as decode_failed.
                val decoded = decodeImageToBgr(path)
                runOnMainThread { result.success(decoded) }
            } catch (t: Throwable) {
                runOnMainThread { result.error("decode_failed", t.message, null) }
            }
        }
    }

    private fun handleCapabilities(result: MethodChannel.Result) {
        // Constant payload: this path always reports support, whatever the device.
        val payload = mapOf(
            "supported" to true,
            "runtime" to "android-opengles-surface-texture",
        )
        result.success(payload)
    }

    private fun handleCreatePickerTexture(call: MethodCall, result: MethodChannel.Result) {
        // Parsing comes first, so an invalid request creates no texture entry and leaves no
        // session behind.
        val request = try {
            parseRequest(call)
        } catch (t: Throwable) {
            result.error("texture_create_failed", t.message, null)
            return
        }

        // The registry entry's id is both the map key and the id returned to Dart for later update
        // and dispose calls.
        val entry = textureRegistry.createSurfaceTexture()
        val session = TextureSession(entry)
        val textureId = entry.id()
        textureSessions[textureId] = session
        // Only the error is cleared here; the debug info is replaced on the next line.
        lastError = null
        lastDebugInfo = describeSpecialSession(request)
        // The id is returned before the first draw is queued. A failed first draw is therefore not
        // reported in this reply.
        result.success(textureId)
        // The first draw goes through the same coalescing queue as later updates.
        queueDraw(session, request, textureId)
    }

    private fun handleUpdatePickerTexture(call: MethodCall, result: MethodChannel.Result) {
        // Read as Number and converted, because Dart integers may arrive as Integer or Long.
        val textureId = call.argument<Number>("textureId")?.toLong()
            ?: run {
                result.error("texture_update_failed", "Missing textureId", null)
                return
            }
        val session = textureSessions[textureId]
            ?: run {
                result.error("texture_update_failed", "Native picker texture not found for id=$textureId", null)
                return
            }
        val request = try {
            parseRequest(call)
        } catch (t: Throwable) {
            result.error("texture_update_failed", t.message, null)
            return
        }

        // Success is reported before drawing starts, so draw failures never reach this result, and
        // the waiting draw may still be replaced by a later request for the same texture.
        result.success(null)
        // Like create, an update replaces the debug summary, or clears it for a non-special
        // request.
        lastDebugInfo = describeSpecialSession(request)
        queueDraw(session, request, textureId)
    }

    private fun queueDraw(session: TextureSession, request: PickerTextureRequest, textureId: Long) {
        // Only a texture with no waiting draw queues one; otherwise the waiting draw takes this
        // request when it runs.
        if (pendingDraws.put(textureId, request) == null) {
            // The task takes the request out before drawing, so an update that arrives during the
            // draw finds no key and queues a new task.
            textureExecutor.execute { pendingDraws.remove(textureId)?.let { session.draw(it, this, textureId) } }
        }
    }

    private fun handleDisposePickerTexture(call: MethodCall, result: MethodChannel.Result) {
        val textureId = call.argument<Number>("textureId")?.toLong()
            ?: run {
                result.error("bad_args", "Missing textureId", null)
                return
            }

        // An unknown id matches no entry and nothing is closed, but the call still succeeds.
        runOnMainThread {
            textureSessions.remove(textureId)?.close()
        }
        result.success(null)
    }

    private fun handleGeneratePalettePng(call: MethodCall, result: MethodChannel.Result) {
        // All arguments are read on the worker thread, so the main thread only dispatches.
        palettePngExecutor.execute {
            val startNs = System.nanoTime()
            try {
                val stage = call.argument<String>("stage") ?: ""
                val trace = call.argument<String>("trace") ?: ""
                val wheel = call.argument<String>("wheel") ?: ""
                // Missing numbers default to 0, flags to false, strings to empty and gamma to 1.0;
                // none of them cause an error here.
                val size = call.argument<Number>("size")?.toInt() ?: 0
                val wheelRadius = call.argument<Number>("wheelRadius")?.toInt() ?: 0
                val flipY = call.argument<Boolean>("flipY") ?: false
                val specialWheel = call.argument<Boolean>("specialWheel") ?: false
                val temperatureWheel = call.argument<Boolean>("temperatureWheel") ?: false
                val paletteSize = call.argument<Number>("paletteSize")?.toInt() ?: 0
                val enableCache = call.argument<Boolean>("enableCache") ?: false
                val gamma = call.argument<Number>("gamma")?.toDouble() ?: 1.0
                val maxColors = call.argument<Number>("maxColors")?.toInt() ?: 0
                val quality = call.argument<Number>("quality")?.toInt() ?: 0
                val specialSessionToken = call.argument<String>("specialSessionToken") ?: ""
                val anchors = parseAnchors(call.argument<List<*>>("anchors"))
                // Anchors are flattened for the native call. Example: two anchors give positions
                // [x0,y0,x1,y1] and colors [r0,g0,b0,w0,r1,g1,b1,w1], so the second weight sits at
                // index 7.
                val anchorPositions = DoubleArray(anchors.size * 2)
                val anchorColors = DoubleArray(anchors.size * 4)
                anchors.forEachIndexed { index, anchor ->
                    anchorPositions[index * 2] = anchor.x
                    anchorPositions[index * 2 + 1] = anchor.y
                    anchorColors[index * 4] = anchor.red
                    anchorColors[index * 4 + 1] = anchor.green
                    anchorColors[index * 4 + 2] = anchor.blue
                    anchorColors[index * 4 + 3] = anchor.weight
                }
                val outputPath = call.argument<String>("outputPath") ?: ""
                val outputName = call.argument<String>("outputName") ?: ""
                val imageDirectory = call.argument<String>("imageDirectory") ?: ""
                val defaultName = call.argument<String>("defaultName") ?: ""
                // Runs on this worker thread and blocks it until the native code returns the
                // result string, which is sent to Dart unchanged.
                val payload = nativeGeneratePalettePng(
                    size,
                    wheelRadius,
                    flipY,
                    specialWheel,
                    temperatureWheel,
                    paletteSize,
                    enableCache,
                    gamma,
                    maxColors,
                    quality,
                    specialSessionToken,
                    anchorPositions,
                    anchorColors,
                    outputPath,
                    outputName,
                    imageDirectory,
                    defaultName
                )
                runOnMainThread { result.success(payload) }
                // Timing is taken after the reply is posted to the main thread, so it covers
                // argument parsing, the native call and posting the result.
                val elapsedMs = elapsedMillisSince(startNs)
                logPerfTrace(
                    stage,
                    trace,
                    wheel,
                    size,
                    wheelRadius,
                    "na",
                    elapsedMs,
                    "dart_wall_total=$elapsedMs"
                )
            } catch (t: Throwable) {
                // On failure the arguments are read again for the log, because the locals inside
                // the try are out of scope here.
                runOnMainThread { result.error("native_palette_png_failed", t.message, null) }
                logPerfTrace(
                    call.argument<String>("stage") ?: "",
                    call.argument<String>("trace") ?: "",
                    call.argument<String>("wheel") ?: "",
                    call.argument<Number>("size")?.toInt() ?: 0,
                    call.argument<Number>("wheelRadius")?.toInt() ?: 0,
                    "na",
                    elapsedMillisSince(startNs),
                    "phase=native_palette_png_failed,error=${t.message ?: "unknown"}"
                )
            }
        }
    }

    /**
     * 将任务投递到主线程执行。
     */
    internal fun runOnMainThread(block: () -> Unit) {
        // On the main thread the block runs at once, before this function returns; from any other
        // thread it runs later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        // Posted blocks run one after another on the main thread, in the order they were posted.
        mainHandler.post { block() }
    }

    internal fun digestHex(value: String): String {
        // get() never returns null here, because initialValue always supplies an instance for a
        // new thread.
        val digest = digestHolder.get()!!
        // reset clears any partial input left by an earlier use of this thread's instance.
        digest.reset()
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        // Each of the 32 SHA-256 bytes becomes two lowercase hex digits, for example byte -1
        // becomes "ff", so the result is 64 characters long.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val DEFAULT_CODE = 0

        init {
            // Loads the native library when the plugin class is initialized, before any external
            // function below can be called; if loading fails, an UnsatisfiedLinkError is thrown.
            System.loadLibrary("hue_image_to_colors")
        }

        /**
         * 解析 Flutter 参数为纹理请求。
         */
        private fun parseRequest(call: MethodCall): PickerTextureRequest {
            // size and wheelRadius are required; error throws IllegalStateException, and callers
            // send its message back to Dart.
            val size = call.argument<Number>("size")?.toInt()
                ?: error("Missing size")
            val wheelRadius = call.argument<Number>("wheelRadius")?.toInt()
                ?: error("Missing wheelRadius")
            val flipY = call.argument<Boolean>("flipY") ?: false
            val specialWheel = call.argument<Boolean>("specialWheel") ?: false
            val temperatureWheel = call.argument<Boolean>("temperatureWheel") ?: false
            val specialSessionToken = call.argument<String>("specialSessionToken")
            // "paletteStops" is used only when "anchors" is missing or null; an empty "anchors"
            // list does not fall back.
            val anchors = parseAnchors(
                call.argument<List<*>>("anchors")
                    ?: call.argument<List<*>>("paletteStops")
            )
            // Rim stops use the same parsing rules, and missing rim stops give an empty list.
            val rimAnchors = parseAnchors(call.argument<List<*>>("rimStops"))
            return PickerTextureRequest(
                size = size,
                wheelRadius = wheelRadius,
                flipY = flipY,
                specialWheel = specialWheel,
                temperatureWheel = temperatureWheel,
                specialSessionToken = specialSessionToken,
                anchors = anchors,
                rimAnchors = rimAnchors
            )
        }

        /**
         * 生成特殊模式下的调试摘要。
         */
        private fun describeSpecialSession(request: PickerTextureRequest): String? {
            // A summary is built only for a special, non-temperature wheel with at least one
            // anchor; any other case gives null.
            if (!request.specialWheel || request.temperatureWheel || request.anchors.isEmpty()) {
                return null
            }
            val anchorPositions = DoubleArray(request.anchors.size * 2)
            val anchorColors = DoubleArray(request.anchors.size * 4)
            request.anchors.forEachIndexed { index, anchor ->
                anchorPositions[index * 2] = anchor.x
                anchorPositions[index * 2 + 1] = anchor.y
                anchorColors[index * 4] = anchor.red
                anchorColors[index * 4 + 1] = anchor.green
                anchorColors[index * 4 + 2] = anchor.blue
                anchorColors[index * 4 + 3] = anchor.weight
            }
            // The native call runs on the caller's thread, which for the create and update
            // handlers is the main thread.
            val debugInfo = nativeDebugSpecialAnchors(anchorPositions, anchorColors)
            val token = request.specialSessionToken ?: "none"
            // A null token is shown as "none", and the native text follows on a new line.
            return "[HueNativePickerTexture] session=$token\n$debugInfo"
        }

        private fun parseAnchors(rawStops: List<*>?): List<ColorAnchor> {
            // A null or empty list gives an empty anchor list without iterating.
            if (rawStops.isNullOrEmpty()) {
                return emptyList()
            }

            // Items that are not maps, or that lack a numeric x, y, r, g or b, are dropped without
            // an error. For example, a stop with x "a" is skipped.
            return rawStops.mapNotNull { item ->
                val stop = item as? Map<*, *> ?: return@mapNotNull null
                val x = stop["x"] as? Number ?: return@mapNotNull null
                val y = stop["y"] as? Number ?: return@mapNotNull null
                val r = stop["r"] as? Number ?: return@mapNotNull null
                val g = stop["g"] as? Number ?: return@mapNotNull null
                val b = stop["b"] as? Number ?: return@mapNotNull null
                // A missing or non-numeric weight becomes 0.0 instead of dropping the stop.
                val weight = stop["weight"] as? Number ?: 0.0
                ColorAnchor(
                    x = x.toDouble(),
                    y = y.toDouble(),
                    red = r.toDouble(),
                    green = g.toDouble(),
                    blue = b.toDouble(),
                    weight = weight.toDouble()
                )
            }
        }

        /**
         * 创建常规取色渲染器句柄。
         */
        @JvmStatic
        private external fun nativeCreatePickerRenderer(surface: Surface): Long

        /**
         * 创建色温渲染器句柄。
         */
        @JvmStatic
        private external fun nativeCreateTemperatureRenderer(surface: Surface): Long

        /**
         * 输出特殊锚点的调试信息。
         */
        @JvmStatic
        private external fun nativeDebugSpecialAnchors(
            anchorPositions: DoubleArray,
            anchorColors: DoubleArray
        ): String

        /**
         * 释放常规渲染器资源。
         */
        @JvmStatic
        private external fun nativeDisposePickerRenderer(handle: Long)

        /**
         * 释放色温渲染器资源。
         */
        @JvmStatic
        private external fun nativeDisposeTemperatureRenderer(handle: Long)

        /**
         * 生成调色板 PNG。
         */
        @JvmStatic
        private external fun nativeGeneratePalettePng(
            size: Int,
            wheelRadius: Int,
            flipY: Boolean,
            specialWheel: Boolean,
            temperatureWheel: Boolean,
            paletteSize: Int,
            enableCache: Boolean,
            gamma: Double,
            maxColors: Int,
            quality: Int,
            specialSessionToken: String,
            anchorPositions: DoubleArray,
            anchorColors: DoubleArray,
            outputPath: String,
            outputName: String,
            imageDirectory: String,
            defaultName: String
        ): String

        /**
         * 更新常规取色渲染内容。
         */
        @JvmStatic
        private external fun nativeUpdatePickerRenderer(
            handle: Long,
            size: Int,
            wheelRadius: Int,
            flipY: Boolean,
            specialWheel: Boolean,
            specialSessionToken: String,
            anchorPositions: DoubleArray,
            anchorColors: DoubleArray,
            rimPositions: DoubleArray,
            rimColors: DoubleArray
        )

        /**
         * 更新色温渲染内容。
         */
        @JvmStatic
        private external fun nativeUpdateTemperatureRenderer(
            handle: Long,
            size: Int,
            wheelRadius: Int,
            flipY: Boolean
        )

        private fun decodeImageToBgr(path: String): Map<String, Any?> {
            val file = File(path)
            // A missing file fails with IllegalArgumentException from require, carrying the path
            // in its message.
            require(file.exists()) { "Image file does not exist: $path" }

            // ImageDecoder is used from API 28; older devices use BitmapFactory.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(file)
                // Software allocation keeps the pixels readable by getPixels, and the copy
                // converts other configs to ARGB_8888.
                ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                // BitmapFactory returns null for an undecodable file, and the error call turns
                // that null into an exception.
                @Suppress("DEPRECATION")
                BitmapFactory.decodeFile(
                    path,
                    BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                ) ?: error("Unable to decode image: $path")
            }

            val width = bitmap.width
            val height = bitmap.height
            // Rows are tightly packed with 3 bytes per pixel, so a 4-pixel-wide image has a stride
            // of 12.
            val stride = width * 3
            val pixels = IntArray(width * height)
            // Fills the array with packed 0xAARRGGBB ints, row by row.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            // The pixels have already been copied into the array, so the bitmap can be freed
            // before the conversion loop.
            bitmap.recycle()

            val bytes = ByteArray(pixels.size * 3)
            var index = 0
            // The low byte of each pixel is blue, then green, then red, and alpha is dropped.
            // Example: 0xFF112233 becomes the bytes 0x33, 0x22, 0x11.
            for (color in pixels) {
                bytes[index++] = (color and 0xFF).toByte()
                bytes[index++] = ((color shr 8) and 0xFF).toByte()
                bytes[index++] = ((color shr 16) and 0xFF).toByte()
            }

            // NO_WRAP leaves out line breaks, so the Base64 string decodes straight back to
            // width*height*3 bytes.
            return mapOf(
                "width" to width,
                "height" to height,
                "stride" to stride,
                "bgrBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP)
            )
        }

        /**
         * This wrapper and the ones after it let other code in the module reach the private
         * external functions.
         */
        internal fun createPickerRenderer(surface: Surface): Long {
            return nativeCreatePickerRenderer(surface)
        }

        internal fun createTemperatureRenderer(surface: Surface): Long {
            return nativeCreateTemperatureRenderer(surface)
        }

        internal fun disposePickerRenderer(handle: Long) {
            nativeDisposePickerRenderer(handle)
        }

        internal fun disposeTemperatureRenderer(handle: Long) {
            nativeDisposeTemperatureRenderer(handle)
        }

        internal fun updatePickerRenderer(
            handle: Long,
            size: Int,
            wheelRadius: Int,
            flipY: Boolean,
            specialWheel: Boolean,
            specialSessionToken: String,
            anchorPositions: DoubleArray,
            anchorColors: DoubleArray,
            rimPositions: DoubleArray,
            rimColors: DoubleArray
        ) {
            nativeUpdatePickerRenderer(
                handle,
                size,
                wheelRadius,
                flipY,
                specialWheel,
                specialSessionToken,
                anchorPositions,
                anchorColors,
                rimPositions,
                rimColors
            )
        }

        internal fun updateTemperatureRenderer(
            handle: Long,
            size: Int,
            wheelRadius: Int,
            flipY: Boolean
        ) {
            nativeUpdateTemperatureRenderer(handle, size, wheelRadius, flipY)
        }

        internal fun generatePalettePng(
            size: Int,
            wheelRadius: Int,
            flipY: Boolean,
            specialWheel: Boolean,
            temperatureWheel: Boolean,
            paletteSize: Int,
            enableCache: Boolean,
            gamma: Double,
            maxColors: Int,
            quality: Int,
            specialSessionToken: String,
            anchorPositions: DoubleArray,
            anchorColors: DoubleArray,
            outputPath: String,
            outputName: String,
            imageDirectory: String,
            defaultName: String
        ): String {
            return nativeGeneratePalettePng(
                size,
                wheelRadius,
                flipY,
                specialWheel,
                temperatureWheel,
                paletteSize,
                enableCache,
                gamma,
                maxColors,
                quality,
                specialSessionToken,
                anchorPositions,
                anchorColors,
                outputPath,
                outputName,
                imageDirectory,
                defaultName
            )
        }

        internal fun logPerfTrace(
            stage: String,
            trace: String,
            wheel: String,
            size: Int,
            radius: Int,
            cacheResult: String,
            elapsedMs: Double,
            extra: String
        ) {
            // Writes one info line under a fixed tag, with fixed key=value fields, so the perf
            // lines can be filtered and parsed.
            Log.i(
                "HueImageToColors",
                "[COLOR_PICKER_PERF] stage=$stage trace=$trace wheel=$wheel size=$size " +
                    "radius=$radius cache=$cacheResult elapsed_ms=$elapsedMs extra=$extra"
            )
        }

        internal fun shortenForLog(plugin: HueImageToColorsPlugin, text: String): String {
            // Text of 180 characters or fewer is returned unchanged. A 200-character text becomes
            // its first 72 characters, "...", its last 24 characters and "(len=200)".
            if (text.length <= 180) {
                return text
            }
            return "${text.substring(0, 72)}...${text.substring(text.length - 24)}(len=${text.length})"
        }

        internal fun elapsedMillisSince(startedAtNs: Long): Double {
            // Converts nanoseconds to fractional milliseconds; for example, 1,500,000 ns gives
            // 1.5.
            return (System.nanoTime() - startedAtNs).toDouble() / 1_000_000.0
        }

        internal fun elapsedMillisBetween(startedAtNs: Long, endedAtNs: Long): String {
            // Same conversion between two given timestamps, but the result is returned as a
            // String.
            return ((endedAtNs - startedAtNs) / 1_000_000.0).toString()
        }
    }
}
