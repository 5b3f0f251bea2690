// Stand-in for a renamed UTF-8 helper (not served under this name): decodes two-, three- and
// four-byte sequences into chars, and hands stray errors to RxJava.
package utf8

import com.google.protobuf.S
import io.reactivex.plugins.RxJavaPlugins

object Utf8Utils {
    private fun isContinuation(byte: Byte) = (byte.toInt() and 0xC0) == 0x80

    @JvmStatic
    fun decode2(byte0: Byte, byte1: Byte, out: CharArray, index: Int) {
        // Lead bytes 0xC0 and 0xC1 would give overlong encodings.
        if ((byte0.toInt() and 0xFF) < 0xC2 || !isContinuation(byte1)) throw S.b()
        out[index] = (((byte0.toInt() and 0x1F) shl 6) or (byte1.toInt() and 0x3F)).toChar()
    }

    @JvmStatic
    fun decode3(byte0: Byte, byte1: Byte, byte2: Byte, out: CharArray, index: Int) {
        if (!isContinuation(byte1) || !isContinuation(byte2)) throw S.b()
        val code = ((byte0.toInt() and 0x0F) shl 12) or ((byte1.toInt() and 0x3F) shl 6) or (byte2.toInt() and 0x3F)
        // Overlong forms and lone surrogates are invalid.
        if (code < 0x800 || code in 0xD800..0xDFFF) throw S.b()
        out[index] = code.toChar()
    }

    @JvmStatic
    fun decode4(byte0: Byte, byte1: Byte, byte2: Byte, byte3: Byte, out: CharArray, index: Int) {
        if (!isContinuation(byte1) || !isContinuation(byte2) || !isContinuation(byte3)) throw S.b()
        val code = ((byte0.toInt() and 0x07) shl 18) or ((byte1.toInt() and 0x3F) shl 12) or
            ((byte2.toInt() and 0x3F) shl 6) or (byte3.toInt() and 0x3F)
        if (code < 0x10000 || code > 0x10FFFF) throw S.b()
        out[index] = Character.highSurrogate(code)
        out[index + 1] = Character.lowSurrogate(code)
    }

    @JvmStatic
    fun onError(error: Throwable) = RxJavaPlugins.onError(error)
}
