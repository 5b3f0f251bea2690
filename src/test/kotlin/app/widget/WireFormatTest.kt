/*
 * Tests the wire-format decoding helpers on WidgetHelper: UTF-8 decoding, varints, fixed-width
 * values, length-delimited bytes, unknown fields, repeated fields, and embedded messages and
 * groups. Each reader takes a byte array and a start offset and returns the offset just past what
 * it consumed. The test reads decoded values from the registers object it passes in and reuses
 * that object across calls. The schema object implements the callbacks that the message and group
 * parsers call: a new empty message, a fill over a byte range, and a final call recorded in
 * sealed.
 */
package app.widget

import com.google.protobuf.H_2
import com.google.protobuf.O_2
import com.google.protobuf.S
import com.google.protobuf.f_2
import com.google.protobuf.k0_2
import com.google.protobuf.k_2
import com.google.protobuf.w0_2
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireFormatTest {
    /**
     * Builds a byte array from ints, so values above 0x7F need no casts.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A message of varint fields, kept as (tag, value) pairs; a group ends at endGroup. */
    private val schema = object : k0_2<Any> {
        // Every message passed to b is recorded here, so a test can check which message the parser
        // finished last.
        val sealed = mutableListOf<Any>()

        // New messages are mutable lists of (tag, value) pairs.
        override fun d(): Any = mutableListOf<Pair<Int, Int>>()

        override fun h(message: Any, data: ByteArray, from: Int, to: Int, registers: f_2) {
            // Fills the whole range with endGroup -1, a tag none of these tests encode, so only
            // reaching to ends the loop.
            G(message, data, from, to, -1, registers)
        }

        override fun b(message: Any) {
            sealed += message
        }

        // Reads each field as two varints, tag then value. When the tag equals endGroup it stops
        // right after that tag and returns the offset past it, which gives a group parser the
        // position after the group.
        @Suppress("UNCHECKED_CAST")
        override fun G(message: Any, data: ByteArray, from: Int, to: Int, endGroup: Int, registers: f_2): Int {
            var at = from
            while (at < to) {
                at = WidgetHelper.readVarint32(data, at, registers)
                val tag = registers.b
                if (tag == endGroup) break
                at = WidgetHelper.readVarint32(data, at, registers)
                (message as MutableList<Pair<Int, Int>>) += tag to registers.b
            }
            return at
        }
    }

    @Test
    fun decodesUtf8WithBoundsAndTruncation() {
        // a, b and z take one byte each, é two, € three and the emoji four: 11 bytes in all.
        val text = "ab\u00e9\u20ac\ud83d\ude00z"
        val encoded = text.toByteArray()
        assertEquals(text, WidgetHelper.decodeUtf8(0, ByteBuffer.wrap(encoded), encoded.size))
        // é starts at index 2 and takes two bytes.
        assertEquals("\u00e9", WidgetHelper.decodeUtf8(2, ByteBuffer.wrap(encoded), 2))
        // Zero length gives the empty string.
        assertEquals("", WidgetHelper.decodeUtf8(0, ByteBuffer.wrap(ByteArray(0)), 0))
        // 4 + 7 runs past a 10-byte buffer, so the bounds check throws before any decoding.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { WidgetHelper.decodeUtf8(4, ByteBuffer.wrap(ByteArray(10)), 7) }
        // A negative start is rejected the same way.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { WidgetHelper.decodeUtf8(-1, ByteBuffer.wrap(ByteArray(10)), 1) }
        // Two-, three- and four-byte sequences cut short.
        for (cut in listOf(bytes(0x61, 0xC3), bytes(0xE2, 0x82), bytes(0xF0, 0x9F, 0x98))) {
            // The first case starts with a complete 'a', so the check also applies after valid
            // characters.
            assertThrows(S::class.java) { WidgetHelper.decodeUtf8(0, ByteBuffer.wrap(cut), cut.size) }
        }
    }

    @Test
    fun readsVarintsAndFixedWidthValues() {
        val registers = f_2()
        // 0xAC 0x02 is 0x2C plus 2 * 128, which gives 300 from two bytes, so the returned offset
        // is 2.
        assertEquals(2, WidgetHelper.readVarint32(bytes(0xAC, 0x02), 0, registers))
        assertEquals(300, registers.b)
        // -1 as a ten-byte varint: the bytes past the fifth are skipped.
        val minusOne = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01)
        // The returned offset is 10: the trailing bytes are consumed, not left behind.
        assertEquals(10, WidgetHelper.readVarint32(minusOne, 0, registers))
        assertEquals(-1, registers.b)
        // The 64-bit reader keeps all 64 bits of the same encoding, which is also -1.
        assertEquals(10, WidgetHelper.readVarint64(minusOne, 0, registers))
        assertEquals(-1L, registers.c)
        assertEquals(1, WidgetHelper.readVarint64(bytes(0x05), 0, registers))
        assertEquals(5L, registers.c)
        // Five 0x80 bytes carry 35 zero bits, so 0x20 lands at bit 35: 32 shl 35 = 1 shl 40.
        assertEquals(6, WidgetHelper.readVarint64(bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x20), 0, registers))
        assertEquals(1L shl 40, registers.c)
        // Reads little-endian from offset 1, past the 9: FE FF FF FF is 0xFFFFFFFE, which is -2.
        assertEquals(-2, WidgetHelper.readFixed32(1, bytes(9, 0xFE, 0xFF, 0xFF, 0xFF)))
        // Little-endian, so byte 1 is the lowest: 0x0807060504030201.
        assertEquals(0x0807060504030201L, WidgetHelper.readFixed64(0, bytes(1, 2, 3, 4, 5, 6, 7, 8)))
    }

    @Test
    fun readsLengthDelimitedBytes() {
        val registers = f_2()
        // Length 3, then three bytes; the result is the offset after them, 4.
        assertEquals(4, WidgetHelper.readBytes(bytes(3, 7, 8, 9), 0, registers))
        assertArrayEquals(bytes(7, 8, 9), (registers.d as k_2).bytes)
        // A zero length consumes only the length byte and gives k_2.c itself, checked by identity.
        assertEquals(1, WidgetHelper.readBytes(bytes(0), 0, registers))
        assertSame(k_2.c, registers.d)
        // A length of 4 with only three bytes after it throws.
        assertThrows(S::class.java) { WidgetHelper.readBytes(bytes(4, 7, 8, 9), 0, registers) }
        // The varint FF FF FF FF 0F is 0xFFFFFFFF, -1 as an Int; a negative length throws.
        assertThrows(S::class.java) { WidgetHelper.readBytes(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F), 0, registers) }
    }

    @Test
    fun readsUnknownFieldsOfEveryWireType() {
        val registers = f_2()
        val fields = w0_2()
        // A tag is the field number shl 3 plus the wire type. 8 is field 1 as a varint: 0x96 0x01
        // is 22 + 128 = 150.
        assertEquals(2, WidgetHelper.readUnknownField(8, bytes(0x96, 0x01), 0, 2, fields, registers))
        // 9 is field 1 as fixed64: eight bytes, value 1.
        assertEquals(8, WidgetHelper.readUnknownField(9, bytes(1, 0, 0, 0, 0, 0, 0, 0), 0, 8, fields, registers))
        // 10 is field 1 as length-delimited: length 2, then 5 and 6.
        assertEquals(3, WidgetHelper.readUnknownField(10, bytes(2, 5, 6), 0, 3, fields, registers))
        // 13 is field 1 as fixed32: four bytes, value 2.
        assertEquals(4, WidgetHelper.readUnknownField(13, bytes(2, 0, 0, 0), 0, 4, fields, registers))
        // Group 3 holding a varint field and a nested group 4, each closed by its end tag.
        val group = bytes(0x08, 0x01, 0x23, 0x10, 0x02, 0x24, 0x1C)
        // 0x1B opens group 3. Inside it, 0x23 opens group 4, which holds 0x10 = 2; 0x24 closes
        // group 4, and 0x1C closes group 3 at offset 7.
        assertEquals(7, WidgetHelper.readUnknownField(0x1B, group, 0, 7, fields, registers))
        // Fields are kept in arrival order under their full tags.
        assertEquals(listOf(8, 9, 10, 13, 0x1B), fields.fields.map { it.first })
        // Varint and fixed64 values are stored as Long, and the fixed32 value below as Int.
        assertEquals(150L, fields.fields[0].second)
        assertEquals(1L, fields.fields[1].second)
        assertArrayEquals(bytes(5, 6), (fields.fields[2].second as k_2).bytes)
        assertEquals(2, fields.fields[3].second)
        // Each group level becomes its own w0_2.
        val outer = fields.fields[4].second as w0_2
        assertEquals(listOf(8, 0x23), outer.fields.map { it.first })
        assertEquals(listOf(0x10 to 2L), (outer.fields[1].second as w0_2).fields)

        // Tag 2 has field number 0 and is rejected.
        assertThrows(S::class.java) { WidgetHelper.readUnknownField(2, bytes(0), 0, 1, fields, registers) }
        // 12 is an end-group tag for field 1 with no group open.
        assertThrows(S::class.java) { WidgetHelper.readUnknownField(12, bytes(0), 0, 1, fields, registers) }
        // Group 3 opens, but the data ends before its end tag 0x1C.
        assertThrows(S::class.java) { WidgetHelper.readUnknownField(0x1B, bytes(0x08, 0x01), 0, 2, fields, registers) }
        // Length 5 with only one byte left.
        assertThrows(S::class.java) { WidgetHelper.readUnknownField(10, bytes(5, 1), 0, 2, fields, registers) }
    }

    @Test
    fun parsesRepeatedFieldsUntilAnotherTag() {
        val registers = f_2()
        val list = H_2()
        // Field 1 (tag 8) values 1, 2, 3, then field 2 (tag 16).
        val data = bytes(0x01, 0x08, 0x02, 0x08, 0x03, 0x10, 0x04)
        // The caller has already read the first tag, so the data starts at a value. Reading stops
        // before tag 0x10, which is not field 1, and returns its offset, 5.
        assertEquals(5, WidgetHelper.parseRepeatedField(8, data, 0, data.size, list, registers))
        assertEquals(listOf(1, 2, 3), list)
    }

    @Test
    fun parsesMessagesGroupsAndMessageLists() {
        val registers = f_2()
        val message = mutableListOf<Pair<Int, Int>>()
        // Length 4, then two fields; the returned offset, 5, is just past the message.
        assertEquals(5, WidgetHelper.parseLengthPrefixedMessage(message, schema, bytes(4, 0x08, 0x07, 0x10, 0x09), 0, 5, registers))
        assertEquals(listOf(8 to 7, 16 to 9), message)
        assertSame(message, registers.d)
        // Length 4, but only two bytes follow, so it throws.
        assertThrows(S::class.java) {
            WidgetHelper.parseLengthPrefixedMessage(mutableListOf<Pair<Int, Int>>(), schema, bytes(4, 0x08, 0x07), 0, 3, registers)
        }

        // Group with one field, then its end tag 0x1C.
        assertEquals(3, WidgetHelper.parseGroup(schema, bytes(0x08, 0x05, 0x1C), 0, 3, 0x1C, registers))
        assertEquals(listOf(8 to 5), registers.d)
        // The group's message is the last one passed to schema.b.
        assertSame(registers.d, schema.sealed.last())

        // Two elements of field 1 (tag 0x0A), then field 2: the list stops before tag 0x12.
        val list = O_2<Any>()
        val data = bytes(2, 0x08, 0x01, 0x0A, 2, 0x08, 0x02, 0x12, 0)
        // The caller has consumed the first 0x0A, so each element is read as a length followed by
        // a message. Parsing repeats while the next tag is 0x0A and returns 7, the offset of 0x12.
        assertEquals(7, WidgetHelper.parseMessageList(schema, 0x0A, data, 0, data.size, list, registers))
        assertEquals(listOf(listOf(8 to 1), listOf(8 to 2)), list)
    }
}
