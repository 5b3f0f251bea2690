package app.palette.tasks

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// Functions for building and parsing BLE packets
object PacketCodec {

    // CRC-8 (polynomial 0x07, initial value 0) over the given bytes
    fun crc8(bytes: ByteArray): Int {
        // MSB-first with no final XOR. Empty input returns 0.
        var crc = 0
        for (byte in bytes) {
            crc = crc xor (byte.toInt() and 0xff)
            repeat(8) {
                crc = if ((crc and 0x80) != 0) ((crc shl 1) xor 0x07) and 0xff 
                else (crc shl 1) and 0xff 
            }
        }
        return crc 
    }

    // [0xAE, 0x00, command, length, payload..., crc]
    fun buildPacket(command: Int, payload: ByteArray): ByteArray {
        // Example: buildPacket(0x09, [0x01]) gives AE 00 09 01 01 followed by the CRC, 6 bytes in
        // total. The payload must be at most 255 bytes to fit the one-byte length.
        val header = byteArrayOf(
            0xAE.toByte(),
            0x00,
            command.toByte(),
            payload.size.toByte()
        )

        val body = header + payload
        // The CRC covers the header and payload but not itself.
        val checksum = crc8(body).toByte()
        return body + byteArrayOf(checksum)
    }

    /** 
     * Parses a raw BLE packet into a [Packet] or returns `null` if the packet is malformed 
     * or fails the CRC validation. 
     */
    fun parsePacket(bytes: ByteArray): Packet? {
        // Five bytes is the smallest packet: a 4-byte header plus the CRC, with an empty payload.
        if (bytes.size < 5) return null
        if ((bytes[0].toInt() and 0xff) != 0xAE) return null

        val payloadLength = bytes[3].toInt() and 0xff
        // The total must be exactly the payload length plus 5, so extra trailing bytes are
        // rejected.
        if (bytes.size != payloadLength + 5) return null

        val calculatedCrc = crc8(bytes.copyOfRange(0, bytes.size - 1))
        val receivedCrc = bytes.last().toInt() and 0xff
        if (calculatedCrc != receivedCrc) return null

        // Bytes 1 and 2 form a big-endian 16-bit command. buildPacket writes 0x00 as the high
        // byte, so command 0x09 parses back as 9.
        val command = ((bytes[1].toInt() and 0xff) shl 8) or
            (bytes[2].toInt() and 0xff)

        return Packet(
            command = command, 
            payload = bytes.copyOfRange(4, 4 + payloadLength), 
        )
    }

    // Reads four big-endian bytes starting at [index].
    fun readUInt32(index: Int, bytes: ByteArray): Long =
        ((bytes[index].toLong() and 0xff) shl 24) or
            ((bytes[index + 1].toLong() and 0xff) shl 16) or
            ((bytes[index + 2].toLong() and 0xff) shl 8) or
            (bytes[index + 3].toLong() and 0xff)

    // Looks up a single widget's saved payload by id from a HomeWidget-stored JSON list.
    fun findWidgetEntry(context: Context, key: String, id: String): JSONObject? {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val array = runCatching {
            // A missing key reads as an empty list, and malformed JSON also yields an empty list.
            JSONArray(prefs.getString(key, "[]"))
        }.getOrNull() ?: JSONArray()

        // Non-object elements are skipped. With duplicate ids the first entry wins, and no match
        // returns null.
        return (0 until array.length())
            .mapNotNull { array.optJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
    }

    // Notify characteristic UUID (F001)
    val NOTIFY_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("0000F001-0000-1000-8000-00905F9B34FB")

    // GATT client characteristic configuration descriptor UUID (required to enable notifications)
    val CLIENT_CONFIG_DESCRIPTOR_UUID: UUID =
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    // Write characteristic UUID (F002)
    val WRITE_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("0000F002-0000-1000-8000-00905F9B34FB")

    // Bluetooth service UUID (F000)
    val SERVICE_UUID: UUID =
        UUID.fromString("0000F000-0000-1000-8000-00905F9B34FB")
}
