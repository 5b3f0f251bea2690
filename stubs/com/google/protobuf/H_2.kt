// Stand-in for a renamed protobuf class (not served under this name): a repeated int field.
package com.google.protobuf

class H_2 : O_2<Int>() {
    fun f(value: Int) {
        add(value)
    }
}
