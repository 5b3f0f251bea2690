// Stand-in for a renamed protobuf class (not served under this name): the decoder's registers
// (last int, last long, last object).
package com.google.protobuf

class f_2 {
    @JvmField var b: Int = 0
    @JvmField var c: Long = 0L
    @JvmField var d: Any? = null
}
