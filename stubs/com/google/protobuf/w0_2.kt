// Stand-in for a renamed protobuf class (not served under this name): unknown fields, kept as
// (tag, value) pairs in reading order.
package com.google.protobuf

class w0_2 {
    val fields = mutableListOf<Pair<Int, Any?>>()

    fun f(tag: Int, value: Any?) {
        fields += tag to value
    }
}
