/*
 * Checks PacketCodec's framing and CRC-8, its rejection of malformed frames, its big-endian
 * unsigned reads and its lookup of entries by id in JSON arrays kept in the widget preferences.
 */
package app.palette.tasks

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PacketCodecTest {
    @Test
    fun buildsAndParsesFramedPackets() {
        // CRC-8 with polynomial 0x07 over "123456789" is 0xF4.
        assertEquals(0xF4, PacketCodec.crc8("123456789".toByteArray()))
        // An empty input leaves the CRC at 0.
        assertEquals(0, PacketCodec.crc8(ByteArray(0)))
        val packet = PacketCodec.buildPacket(0x09, byteArrayOf(0x01))
        // A one-byte payload yields six bytes: AE 00 09 01 01 and, last, the CRC over those five.
        assertArrayEquals(byteArrayOf(0xAE.toByte(), 0, 9, 1, 1), packet.copyOf(5))
        assertEquals(PacketCodec.crc8(packet.copyOf(5)), packet[5].toInt() and 0xff)
        val parsed = PacketCodec.parsePacket(packet)!!
        assertEquals(9, parsed.command)
        assertArrayEquals(byteArrayOf(1), parsed.payload)
        assertEquals(0, PacketCodec.parsePacket(PacketCodec.buildPacket(0x01, ByteArray(0)))!!.payload.size)
    }

    @Test
    fun rejectsMalformedPackets() {
        val packet = PacketCodec.buildPacket(0x09, byteArrayOf(0x01))
        // Each malformed variant is rejected: too short, a wrong first byte, one extra trailing
        // byte, and an altered CRC.
        assertNull(PacketCodec.parsePacket(packet.copyOf(4)))
        assertNull(PacketCodec.parsePacket(packet.copyOf().also { it[0] = 0x55 }))
        assertNull(PacketCodec.parsePacket(packet + byteArrayOf(0)))
        assertNull(PacketCodec.parsePacket(packet.copyOf().also { it[5] = (it[5] + 1).toByte() }))
    }

    @Test
    fun readsBigEndianUInt32() {
        val bytes = byteArrayOf(0x7F, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
        // From offset 1, the four FF bytes read as 4294967295 with no sign extension; from offset
        // 0, 7F FF FF FF reads as 2147483647.
        assertEquals(0xFFFFFFFFL, PacketCodec.readUInt32(1, bytes))
        assertEquals(0x7FFFFFFFL, PacketCodec.readUInt32(0, bytes))
    }

    @Test
    fun findsWidgetEntriesById() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        prefs.edit().putString("widget_devices", """[1, {"id":"a","n":1}, {"id":"a","n":2}]""").commit()
        // Non-object elements are skipped, and with a duplicate id the first match wins, so n = 1.
        assertEquals(1, PacketCodec.findWidgetEntry(context, "widget_devices", "a")!!.getInt("n"))
        assertNull(PacketCodec.findWidgetEntry(context, "widget_devices", "b"))
        // A missing preference key and unparseable JSON both give null.
        assertNull(PacketCodec.findWidgetEntry(context, "widget_scenes", "a"))
        prefs.edit().putString("widget_devices", "{not json").commit()
        assertNull(PacketCodec.findWidgetEntry(context, "widget_devices", "a"))
    }
}
