package app.palette.tasks

// The packets one widget action sends, and whether a power-on packet goes first.
class PacketPlan(
    val packets: List<ByteArray>,
    val needsPowerOn: Boolean,
)
