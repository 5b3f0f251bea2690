// Stand-in for Flutter's texture registry (the host is not served).
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun id(): Long

        fun surfaceTexture(): SurfaceTexture

        fun release()
    }
}
