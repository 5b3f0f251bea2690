/*
 * When a decoder's header is read, applies the ImageDecoderCompat memory setting and then the
 * output setting; the image info and source are unused.
 */
package app.palette

import android.graphics.ImageDecoder
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.P)
class PaletteHeaderListener : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source,
    ) {
        ImageDecoderCompat.configureMemory(decoder)
        ImageDecoderCompat.configureOutput(decoder)
    }
}
