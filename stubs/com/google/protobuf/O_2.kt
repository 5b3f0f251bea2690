// Stand-in for a renamed protobuf class (not served under this name): a repeated field's list.
package com.google.protobuf

open class O_2<E> : ArrayList<E>()
