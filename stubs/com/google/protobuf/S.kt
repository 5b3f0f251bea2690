// Stand-in for a renamed protobuf class (not served under this name): the parse error, with its
// kinds.
package com.google.protobuf

import java.io.IOException

class S(message: String) : IOException(message) {
    companion object {
        @JvmStatic
        fun a() = S("Invalid tag in the protobuf input")

        @JvmStatic
        fun b() = S("Invalid UTF-8 in the protobuf input")

        @JvmStatic
        fun e() = S("Negative size in the protobuf input")

        @JvmStatic
        fun f() = S("Unterminated group in the protobuf input")

        @JvmStatic
        fun g() = S("Truncated protobuf input")
    }
}
