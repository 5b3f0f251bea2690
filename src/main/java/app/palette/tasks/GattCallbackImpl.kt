/*
 * Drives one GATT session from Android BLE callbacks and keeps its progress in the shared
 * `GattSession` owner. The sequence is: connect, discover service F000, subscribe to F001
 * notifications, then either pair and request authentication status or, with `fastConnection`, go
 * straight to sending. Writes go to F002, and each acknowledgement reaching
 * `onCharacteristicWrite` advances `owner.state`. No callback here moves out of
 * `awaitingAuthenticationStatus` or `waitingForPowerOnConfirmation`; F001 notifications are passed
 * to `owner.handleNotification`. Any failure calls `owner.finish(false, …)` with the gatt.
 */
package app.palette.tasks

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

// Implements the BluetoothGattCallback contract
class GattCallbackImpl(
    private val owner: GattSession
) : BluetoothGattCallback() {

    // Called when the connection state with the remote device changes
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        android.util.Log.d("WidgetBle", "Connection state: status=$status, newState=$newState")
        // Only a successful connect continues. A disconnect, even one reported with
        // `GATT_SUCCESS`, ends the session as failed.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // `discoverServices` only queues discovery, and its result arrives in
            // `onServicesDiscovered`. False means it was never queued.
            val servicesStarted = gatt.discoverServices()
            if (!servicesStarted) {
                owner.finish(false, "Service discovery could not start", gatt)
            }
        } else {
            owner.finish(false, "Connection failed: status=$status, newState=$newState", gatt)
        }
    }

    // Called when the F001 notification subscription write has completed
    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        // Writes to other descriptors are ignored, so only completion of the F001 subscription
        // moves the session forward.
        if (descriptor.uuid != PacketCodec.CLIENT_CONFIG_DESCRIPTOR_UUID ||
            descriptor.characteristic.uuid != PacketCodec.NOTIFY_CHARACTERISTIC_UUID
        ) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.finish(false, "F001 notification subscription failed: status=$status", gatt)
            return
        }
        // Fast connection skips the pairing and authentication states. For example, a
        // single-packet scene goes straight to `sendingPowerOn`, while a `packets_base64` scene
        // goes straight to `sendNextPacket`.
        if (owner.fastConnection) {
            android.util.Log.d("WidgetBle", "Fast connection: skipping pairing and authentication")
            if (owner.needsPowerOn) {
                owner.state = GattState.sendingPowerOn
                owner.writePacket(gatt, PacketCodec.buildPacket(0x09, byteArrayOf(0x01)), "scene power-on")
            } else {
                owner.sendNextPacket(gatt)
            }
        } else {
            owner.state = GattState.pairing
            // The pairing request is a bare 0x01 byte, not a framed packet. Its acknowledgement in
            // `onCharacteristicWrite` schedules the authentication status request.
            owner.writePacket(gatt, byteArrayOf(0x01), "protected-channel pairing request")
        }
    }

    // Called when fresh service discovery data is ready
    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val service = gatt.getService(PacketCodec.SERVICE_UUID)
        // Both characteristics are stored on the owner before the status check, for use by later
        // steps outside this callback.
        owner.f001Characteristic = service?.getCharacteristic(PacketCodec.NOTIFY_CHARACTERISTIC_UUID)
        owner.f002Characteristic = service?.getCharacteristic(PacketCodec.WRITE_CHARACTERISTIC_UUID)
        if (status != BluetoothGatt.GATT_SUCCESS || owner.f001Characteristic == null || owner.f002Characteristic == null) {
            owner.finish(false, "Required F001/F002 characteristic is unavailable", gatt)
            return
        }
        val notifyCharacteristic = owner.f001Characteristic ?: run {
            owner.finish(false, "F001 characteristic is missing", gatt)
            return
        }
        val descriptor = notifyCharacteristic.getDescriptor(
            PacketCodec.CLIENT_CONFIG_DESCRIPTOR_UUID
        )
        if (descriptor == null) {
            owner.finish(false, "F001 client configuration descriptor is missing", gatt)
            return
        }
        // `setCharacteristicNotification` only enables local delivery. The descriptor write with
        // `ENABLE_NOTIFICATION_VALUE` tells the device, and its completion arrives in
        // `onDescriptorWrite`.
        if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            owner.finish(false, "F001 notification could not be enabled", gatt)
            return
        }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(descriptor)) {
            owner.finish(false, "F001 subscription write could not start", gatt)
        }
    }

    // Fires when an F001 notification arrives
    @SuppressLint("MissingPermission")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        if (characteristic.uuid != PacketCodec.NOTIFY_CHARACTERISTIC_UUID) return
        // Older Android versions call this overload, which reads the value from the
        // characteristic. A null value returns without reaching the owner.
        @Suppress("DEPRECATION")
        owner.handleNotification(gatt, characteristic.value ?: return)
    }

    // Android 13+ version of the notification callback
    @SuppressLint("MissingPermission")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // On Android 13 and later this overload receives the value directly. The same F001 filter
        // applies.
        if (characteristic.uuid != PacketCodec.NOTIFY_CHARACTERISTIC_UUID) return
        owner.handleNotification(gatt, value)
    }

    // Called when a write to F002 has been acknowledged
    @SuppressLint("MissingPermission")
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // Acknowledgements for other characteristics are ignored. A failed F002 write ends the
        // session and names the state it happened in.
        if (characteristic.uuid != PacketCodec.WRITE_CHARACTERISTIC_UUID) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.finish(false, "F002 write failed during ${owner.state.name}: status=$status", gatt)
            return
        }
        when (owner.state) {
            // The state changes only inside the delayed block, 1.2 s after the acknowledgement.
            GattState.pairing -> owner.handler.postDelayed({
                owner.state = GattState.awaitingAuthenticationStatus
                // The request is command 0x01 with an empty payload: `AE 00 01 00` followed by the
                // CRC byte.
                owner.writePacket(
                    gatt,
                    PacketCodec.buildPacket(0x01, ByteArray(0)),
                    "authentication status request"
                )
            }, 1_200)
            // Once the authentication answer is acknowledged, a single-packet scene sends power-on
            // first; everything else goes straight to the action packets.
            GattState.answeringAuthenticationStatus -> {
                if (owner.needsPowerOn) {
                    owner.state = GattState.sendingPowerOn
                    owner.writePacket(gatt, PacketCodec.buildPacket(0x09, byteArrayOf(0x01)), "scene power-on")
                } else {
                    owner.sendNextPacket(gatt)
                }
            }
            // The power-on acknowledgement sends no action packet itself. The session then waits
            // for an F001 notification, which goes to `owner.handleNotification`.
            GattState.sendingPowerOn -> {
                owner.state = GattState.waitingForPowerOnConfirmation
                android.util.Log.d("WidgetBle", "Power-on write accepted; waiting for F001 confirmation")
            }
            GattState.sendingActionPackets -> {
                // Each acknowledged packet triggers the next one. Success is reported only after
                // the last acknowledgement, and unlisted states do nothing.
                if (owner.packetIndex < owner.packets.size) {
                    // While `packetIndex` is below `packets.size`, another packet is sent. Once it
                    // reaches the size, this acknowledgement finishes the session as success.
                    owner.sendNextPacket(gatt)
                } else {
                    owner.finish(
                        true,
                        "All ${owner.packets.size} action packets accepted by GATT",
                        gatt
                    )
                }
            }
            else -> {}
        }
    }
}
