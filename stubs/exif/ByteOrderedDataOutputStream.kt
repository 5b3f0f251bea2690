// Stand-in for an EXIF library's output stream (not served under this name).
package exif

import java.io.FilterOutputStream
import java.io.OutputStream

class ByteOrderedDataOutputStream(private val output: OutputStream) : FilterOutputStream(output) {
    override fun write(b: ByteArray, off: Int, len: Int) = output.write(b, off, len)
}
