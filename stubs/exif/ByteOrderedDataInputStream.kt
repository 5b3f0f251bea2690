// Stand-in for an EXIF library's input stream (not served under this name).
package exif

import java.io.FilterInputStream
import java.io.InputStream

class ByteOrderedDataInputStream(input: InputStream) : FilterInputStream(input)
