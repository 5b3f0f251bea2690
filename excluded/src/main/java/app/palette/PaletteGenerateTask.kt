/*
 * Generates a palette PNG as a Runnable and answers every pending Flutter result for one channel.
 * run makes sure the cache file's parent directory exists, calls the native generator, checks that
 * a non-empty file came back, logs a timing trace and posts a success map to each pending result
 * through runOnMainThread. Any Throwable along the way is logged as an error trace instead. It is
 * then posted through DispatchInvoker kind 0, which calls MethodChannel.Result.error. Both paths
 * fetch their results with takePendingAnchors for the same channel name.
 */
package app.palette

import app.palette.tasks.ResultReplyAction
import com.velvolor.hue_image_to_colors.HueImageToColorsPlugin
import java.io.File

/**
 * Holds every input the native call needs, plus the nanosecond timestamps from request building
 * and enqueueing that run turns into logged stage durations.
 */
class PaletteGenerateTask(
    private val plugin: HueImageToColorsPlugin,
    private val startTime: Long,
    private val cacheFile: File,
    private val width: Int,
    private val height: Int,
    private val colorCalculationScale: Boolean,
    private val experimentalGpuProbe: Boolean,
    private val enableLegacyCpuFallback: Boolean,
    private val maxRgbChannelForNativePng: Int,
    private val preferSmallerFootprintForNativePng: Boolean,
    private val initialMaxColorSharePercent: Double,
    private val outputWidth: Int,
    private val outputHeight: Int,
    private val outputScreenMargin: String,
    private val knearsHue: DoubleArray,
    private val knearsSoft: DoubleArray,
    private val traceId: String,
    private val requestKey: String,
    private val imageRole: String,
    private val requestBuildStartedNanos: Long,
    private val requestKeyForLogs: String,
    private val renderPath: String,
    private val rollbackFlag: Boolean,
    private val shaderProbe: Boolean,
    private val enqueuedAtNanos: Long,
    private val channelName: String,
) : Runnable {
    override fun run() {
        // This is read at the start of run, so queueWaitMs measures from startTime to the moment a
        // thread began running the task.
        val queueWaitStartedNanos = System.nanoTime()
        val queueWaitMs = HueImageToColorsPlugin.elapsedMillisBetween(startTime, queueWaitStartedNanos)
        val taskStartedNanos = System.nanoTime()
        try {
            // A cache path with no parent throws IllegalStateException here, and the catch turns
            // it into an error reply.
            val outputDirectory = cacheFile.parentFile
                ?: error("Palette cache parent directory is null for path=${cacheFile.absolutePath}")
            // mkdirs runs only when the directory is missing. Its false result on failure is also
            // reported through the catch.
            if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
                error("Failed to create palette cache directory: ${outputDirectory.absolutePath}")
            }
            // Ends the directory step. cacheCheckMs runs from enqueuedAtNanos to here, so it
            // includes queue wait as well.
            val cacheCheckCompletedNanos = System.nanoTime()

            // The returned path string is used as-is for the file check and the reply, rather than
            // cacheFile.
            val generatedPath = HueImageToColorsPlugin.generatePalettePng(
                width,
                height,
                colorCalculationScale,
                experimentalGpuProbe,
                enableLegacyCpuFallback,
                maxRgbChannelForNativePng,
                preferSmallerFootprintForNativePng,
                initialMaxColorSharePercent,
                outputWidth,
                outputHeight,
                outputScreenMargin,
                knearsHue,
                knearsSoft,
                cacheFile.absolutePath,
                traceId,
                requestKey,
                imageRole,
            )
            val overlayPathModeFinishedNanos = System.nanoTime()

            val generatedFile = File(generatedPath)
            // A returned path alone does not count as success. A missing or zero-length file
            // throws IllegalStateException and goes down the error path.
            check(generatedFile.exists() && generatedFile.length() > 0L) {
                "Native returned path but PNG file is missing or empty: $generatedPath"
            }

            // elapsedMs covers directory setup, the native call and the file check, but not queue
            // wait. totalMs spans from request building to now.
            val elapsedMs = HueImageToColorsPlugin.elapsedMillisSince(taskStartedNanos)
            val fileSize = generatedFile.length()
            val resultDispatchStartedNanos = System.nanoTime()
            val totalMs = HueImageToColorsPlugin.elapsedMillisSince(requestBuildStartedNanos)
            // The logged stages chain requestBuild, enqueued, cacheCheckCompleted,
            // overlayPathModeFinished and then resultDispatchStarted. As a result,
            // elapsed_cpp_total is the native call, and elapsed_result_dispatch is the file check
            // plus the size read.
            val keyBuildMs = HueImageToColorsPlugin.elapsedMillisBetween(requestBuildStartedNanos, enqueuedAtNanos)
            val cacheCheckMs = HueImageToColorsPlugin.elapsedMillisBetween(enqueuedAtNanos, cacheCheckCompletedNanos)
            val colorPrepMs = HueImageToColorsPlugin.elapsedMillisBetween(cacheCheckCompletedNanos, overlayPathModeFinishedNanos)
            val colorWriteMs = HueImageToColorsPlugin.elapsedMillisBetween(overlayPathModeFinishedNanos, resultDispatchStartedNanos)
            HueImageToColorsPlugin.logPerfTrace(
                "plugin.nativePalettePngGenerate.miss",
                traceId,
                requestKey,
                width,
                height,
                "miss",
                totalMs,
                "requestKey=$requestKeyForLogs,imageRole=$imageRole,renderPath=$renderPath,legacyCpuFallback=$rollbackFlag," +
                    "shaderReadback=$shaderProbe,elapsed_key_build=$keyBuildMs,elapsed_cache_check=$cacheCheckMs," +
                    "elapsed_queue_wait=$queueWaitMs,elapsed_cpp_total=$colorPrepMs," +
                    "elapsed_result_dispatch=$colorWriteMs,file_size=$fileSize,cache_path=${cacheFile.absolutePath}",
            )
            // cacheHit is always false because this path has just generated the file, which the
            // .miss trace name also marks.
            val payload = mapOf(
                "path" to generatedPath,
                "width" to width,
                "height" to height,
                "elapsedMs" to elapsedMs,
                "cacheHit" to false,
                "traceId" to traceId,
                "imageRole" to imageRole,
            )
            // Every result returned for the channel gets the same payload, each posted separately
            // through runOnMainThread.
            val pendingResults = plugin.takePendingAnchors(channelName)
            for (result in pendingResults) {
                plugin.runOnMainThread(
                    MainThreadReply(ResultReplyAction(DISPATCH_SUCCESS, payload), result),
                )
            }
        } catch (error: Throwable) {
            // The catch takes any Throwable, including those thrown by error and check above.
            // Elapsed time is measured from the task start, just as on success.
            val elapsedMs = HueImageToColorsPlugin.elapsedMillisSince(taskStartedNanos)
            val totalMs = HueImageToColorsPlugin.elapsedMillisSince(requestBuildStartedNanos)
            val detail = "requestKey=$requestKeyForLogs,imageRole=$imageRole,legacyCpuFallback=$rollbackFlag," +
                "elapsed_queue_wait=$queueWaitMs,elapsed_task=$elapsedMs,error=${error.message}"
            HueImageToColorsPlugin.logPerfTrace(
                "plugin.nativePalettePngGenerate.error",
                traceId,
                requestKey,
                width,
                height,
                "error",
                totalMs,
                detail,
            )
            // Falls back to a fixed text when the Throwable has no message, so the message passed
            // on is never null.
            val message = error.message ?: "nativePalettePngGenerate failed"
            // Pending results are fetched here too, so callers waiting on this channel get an
            // error rather than no reply.
            val pendingResults = plugin.takePendingAnchors(channelName)
            for (result in pendingResults) {
                plugin.runOnMainThread(
                    MainThreadReply(DispatchInvoker(message, DISPATCH_ERROR), result),
                )
            }
        }
    }

    private companion object {
        const val DISPATCH_SUCCESS = 2
        /**
         * 0 is the DispatchInvoker kind that calls MethodChannel.Result.error with the code
         * native_palette_png_generate_failed.
         */
        const val DISPATCH_ERROR = 0
    }
}
