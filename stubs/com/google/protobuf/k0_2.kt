// Stand-in for a renamed protobuf interface (not served under this name): a schema that also
// parses groups; the caller hands in its implementation.
package com.google.protobuf

interface k0_2<T> : t0_2<T> {
    /** Parses fields into message until endGroup or to; returns the offset after them. */
    fun G(message: T, data: ByteArray, from: Int, to: Int, endGroup: Int, registers: f_2): Int
}
