package app.palette.tasks

// A single BLE packet
data class Packet(
    val command: Int,
    val payload: ByteArray
)
