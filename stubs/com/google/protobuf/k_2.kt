// Stand-in for a renamed protobuf class (not served under this name): an immutable byte string.
package com.google.protobuf

class k_2 private constructor(val bytes: ByteArray) {
    companion object {
        @JvmField
        val c = k_2(ByteArray(0))

        @JvmStatic
        fun g(data: ByteArray, offset: Int, length: Int) = k_2(data.copyOfRange(offset, offset + length))
    }
}
