/*
 * Holds the mutable state of one GATT run, shared with the callback that drives it: the current
 * step, the packet list with a cursor, and the F001 and F002 characteristics, which must be set
 * before any write. writePacket ends the run as a failure when F002 is absent or a write cannot
 * start. handleNotification advances only on matching lamp replies. finish does its work once per
 * session.
 */
package app.palette.tasks

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

// The state of one GATT run: what is left to send and where the sequence stands.
class GattSession(
    plan: PacketPlan,
    val fastConnection: Boolean,
    private val onFinished: (Any?) -> Any?,
) {
    var state = GattState.connecting
    val packets = plan.packets
    /**
     * Counts the action packets already taken; sendNextPacket reads packets[packetIndex] and then
     * increments it.
     */
    var packetIndex = 0
    val needsPowerOn = plan.needsPowerOn
    var f001Characteristic: BluetoothGattCharacteristic? = null
    var f002Characteristic: BluetoothGattCharacteristic? = null
    val handler = Handler(Looper.getMainLooper())
    private var finished = false

    @SuppressLint("MissingPermission")
    fun writePacket(gatt: BluetoothGatt, bytes: ByteArray, label: String) {
        val characteristic = f002Characteristic
            ?: return finish(false, "F002 characteristic is missing for $label", gatt)
        Log.d("WidgetBle", "Writing $label (${bytes.size} bytes)")
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // From API 33 the start is judged by the returned status code; below it, the value is set
        // on the characteristic and the call's Boolean is used.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, bytes, characteristic.writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = bytes
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
        if (!started) finish(false, "F002 write of $label could not start", gatt)
    }

    fun sendNextPacket(gatt: BluetoothGatt) {
        state = GattState.sendingActionPackets
        // The post-increment makes the label one-based, so the first of three packets is labelled
        // "action packet 1 of 3".
        val packet = packets[packetIndex++]
        writePacket(gatt, packet, "action packet $packetIndex of ${packets.size}")
    }

    // Lamp protocol, as far as this session needs it: F001 notifies framed packets; command 0x01
    // answers the authentication status request and is written back unchanged to confirm it, and
    // command 0x09 with payload 01 confirms power-on. Anything else is ignored.
    fun handleNotification(gatt: BluetoothGatt, value: ByteArray) {
        val packet = PacketCodec.parsePacket(value) ?: return
        if (state == GattState.awaitingAuthenticationStatus && packet.command == 0x01) {
            state = GattState.answeringAuthenticationStatus
            writePacket(gatt, value, "authentication status answer")
        } else if (state == GattState.waitingForPowerOnConfirmation && packet.command == 0x09 &&
            packet.payload.contentEquals(byteArrayOf(0x01))
        ) {
            sendNextPacket(gatt)
        }
    }

    @SuppressLint("MissingPermission")
    fun finish(success: Boolean, message: String, gatt: BluetoothGatt?) {
        // Only the first call, from any thread, gets past this guard; later calls return without
        // logging or reporting again.
        synchronized(this) {
            if (finished) return
            finished = true
        }
        Log.println(if (success) Log.INFO else Log.ERROR, "WidgetBle", message)
        // Drops everything still pending on this session's main-thread handler, so nothing
        // scheduled fires after the end.
        handler.removeCallbacksAndMessages(null)
        gatt?.disconnect()
        gatt?.close()
        onFinished(success)
    }
}
