/*
 * Stands in for ImageDecoder's native create and decode under Robolectric. nCreate reads the whole
 * file descriptor into the shared bytes field, then passes a stream over those bytes, with a 16
 * KiB buffer, to ShadowImageDecoder's stream-based nCreate. nDecodeBitmap ignores the requested
 * size, crop and options and decodes the stored bytes with ImageIO. It therefore always decodes
 * whatever the latest nCreate read, so the two calls must come in that order.
 */
package com.velvolor.example

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Rect
import java.io.ByteArrayInputStream
import java.io.FileDescriptor
import java.io.FileInputStream
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

/**
 * Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor nCreate and decodes no pixels:
 * this one reads the file as a stream and fills the bitmap with the image's pixels.
 */
@Suppress("ACCIDENTAL_OVERRIDE")
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class FileImageDecoderShadow : ShadowImageDecoder() {
    companion object {
        private var bytes = ByteArray(0)

        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder {
            bytes = FileInputStream(fd).readBytes()
            return ShadowImageDecoder.nCreate(ByteArrayInputStream(bytes), ByteArray(16 * 1024), preferAnimation, source)
        }

        @JvmStatic
        @Implementation
        fun nDecodeBitmap(
            nativePtr: Long, decoder: ImageDecoder, doPostProcess: Boolean, width: Int, height: Int, cropRect: Rect?,
            mutable: Boolean, allocator: Int, unpremulRequired: Boolean, conserveMemory: Boolean,
            decodeAsAlphaMask: Boolean, colorSpace: Long, extended: Boolean,
        ): Bitmap {
            val image = ImageIO.read(ByteArrayInputStream(bytes))
            // getRGB returns packed ARGB ints row by row with a scan width equal to the image
            // width, so a 2×2 image gives four ints, which createBitmap takes in that same layout.
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
        }
    }
}
