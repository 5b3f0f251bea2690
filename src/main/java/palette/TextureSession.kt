/*
 * Owns one registry texture entry, a Surface made over it on the first draw, and a native renderer
 * handle of either picker or temperature kind. draw sets the square buffer size, creates or swaps
 * the renderer to match the request, then pushes the request's parameters, with the anchors
 * flattened to arrays. close disposes the renderer, then the Surface, then the entry. Both are
 * synchronized and close sets closed, so a draw never overlaps a close, and later draws and closes
 * do nothing.
 */
package palette

import android.view.Surface
import app.palette.ColorAnchor
import app.palette.PickerTextureRequest
import com.velvolor.hue_image_to_colors.HueImageToColorsPlugin
import io.flutter.view.TextureRegistry

// One picker texture: the Surface over its SurfaceTexture and the native renderer drawing it.
// draw runs on the texture worker, close on the main thread.
class TextureSession(private val entry: TextureRegistry.SurfaceTextureEntry) {
    private var surface: Surface? = null
    /**
     * 0 means no renderer; temperatureRenderer records which kind the current handle is.
     */
    private var renderer = 0L
    private var temperatureRenderer = false
    private var closed = false

    @Synchronized
    fun draw(request: PickerTextureRequest, plugin: HueImageToColorsPlugin, textureId: Long) {
        if (closed) return
        try {
            entry.surfaceTexture().setDefaultBufferSize(request.size, request.size)
            val target = surface ?: Surface(entry.surfaceTexture()).also { surface = it }
            // A change of wheel kind needs the other renderer.
            if (renderer != 0L && temperatureRenderer != request.temperatureWheel) disposeRenderer()
            if (renderer == 0L) {
                temperatureRenderer = request.temperatureWheel
                // The kind is fixed when the renderer is created and checked again on every later
                // draw.
                renderer = if (temperatureRenderer) {
                    HueImageToColorsPlugin.createTemperatureRenderer(target)
                } else {
                    HueImageToColorsPlugin.createPickerRenderer(target)
                }
            }
            if (temperatureRenderer) {
                HueImageToColorsPlugin.updateTemperatureRenderer(renderer, request.size, request.wheelRadius, request.flipY)
            } else {
                val (anchorPositions, anchorColors) = flatten(request.anchors)
                val (rimPositions, rimColors) = flatten(request.rimAnchors)
                HueImageToColorsPlugin.updatePickerRenderer(
                    renderer,
                    request.size,
                    request.wheelRadius,
                    request.flipY,
                    request.specialWheel,
                    request.specialSessionToken ?: "",
                    anchorPositions,
                    anchorColors,
                    rimPositions,
                    rimColors,
                )
            }
        } catch (t: Throwable) {
            plugin.lastError = "Texture $textureId draw failed: ${t.message ?: t.javaClass.simpleName}"
        }
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        disposeRenderer()
        surface?.release()
        surface = null
        entry.release()
    }

    private fun disposeRenderer() {
        if (renderer == 0L) return
        if (temperatureRenderer) {
            HueImageToColorsPlugin.disposeTemperatureRenderer(renderer)
        } else {
            HueImageToColorsPlugin.disposePickerRenderer(renderer)
        }
        renderer = 0L
    }

    // Positions as x,y pairs and colours as r,g,b,weight quads, as the plug-in flattens them.
    private fun flatten(anchors: List<ColorAnchor>): Pair<DoubleArray, DoubleArray> {
        // Two anchors give positions of size 4 and colours of size 8; anchor 1 fills
        // positions[2..3] and colours[4..7].
        val positions = DoubleArray(anchors.size * 2)
        val colors = DoubleArray(anchors.size * 4)
        anchors.forEachIndexed { index, anchor ->
            positions[index * 2] = anchor.x
            positions[index * 2 + 1] = anchor.y
            colors[index * 4] = anchor.red
            colors[index * 4 + 1] = anchor.green
            colors[index * 4 + 2] = anchor.blue
            colors[index * 4 + 3] = anchor.weight
        }
        return positions to colors
    }
}
