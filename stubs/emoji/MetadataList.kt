// Stand-in for a renamed emoji library class (not served under this name): a flatbuffer table's
// position in its buffer.
package emoji

import java.nio.ByteBuffer

class MetadataList {
    lateinit var bb: ByteBuffer
    var bbPos = 0
    var vtableStart = 0
    var vtableSize = 0
}
