// Stand-in for a renamed protobuf interface (not served under this name): a message schema; the
// caller hands in its implementation.
package com.google.protobuf

interface t0_2<T> {
    /** A new, empty message. */
    fun d(): T

    /** Merges the bytes data[from until to] into message. */
    fun h(message: T, data: ByteArray, from: Int, to: Int, registers: f_2)

    /** Seals message once it is parsed. */
    fun b(message: T)
}
