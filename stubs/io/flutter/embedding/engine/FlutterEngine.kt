// Stand-in for the Flutter engine (the host is not served): a messenger, a registry of
// SurfaceTexture-backed textures, and the plug-ins it attaches through a binding.
package io.flutter.embedding.engine

import android.content.Context
import android.graphics.SurfaceTexture
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicLong

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    val renderer = object : TextureRegistry {
        private val nextId = AtomicLong()

        override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
            val id = nextId.incrementAndGet()
            val texture = SurfaceTexture(id.toInt())
            return object : TextureRegistry.SurfaceTextureEntry {
                override fun id() = id

                override fun surfaceTexture() = texture

                override fun release() = texture.release()
            }
        }
    }

    private val binding = FlutterPlugin.FlutterPluginBinding(
        context.applicationContext,
        dartExecutor.binaryMessenger,
        renderer,
    )

    val plugins = PluginRegistry()

    inner class PluginRegistry {
        private val attached = mutableListOf<FlutterPlugin>()

        // Adding the same plug-in again attaches it twice in this stub, unlike Flutter's registry,
        // which ignores a plug-in class already added.
        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
