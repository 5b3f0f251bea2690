package com.velvolor.example

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import app.palette.tasks.PacketCodec
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * A lamp stand-in on Robolectric's ShadowBluetoothGatt, for the example and the tests: the F000
 * service with F001 (notify) and F002 (write); F002 writes are acknowledged at once, and the lamp
 * answers the authentication status request and the power-on on F001.
 */
class Lamp(val gatt: BluetoothGatt) {
    private val f001 = BluetoothGattCharacteristic(
        PacketCodec.NOTIFY_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(PacketCodec.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val f002 = BluetoothGattCharacteristic(
        PacketCodec.WRITE_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )

    init {
        val service = BluetoothGattService(PacketCodec.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(f001)
        service.addCharacteristic(f002)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(f001)
    }

    val lastWrite: ByteArray? get() = shadowOf(gatt).latestWrittenBytes

    val closed get() = shadowOf(gatt).isClosed

    fun connect() = shadowOf(gatt).notifyConnection(gatt.device.address)

    fun notify(packet: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, f001, packet)

    /** The app's status request gets status 00, its power-on a confirmation. */
    fun answer() {
        val written = PacketCodec.parsePacket(lastWrite ?: return) ?: return
        when (written.command) {
            0x01 -> notify(PacketCodec.buildPacket(0x01, byteArrayOf(0x00)))
            0x09 -> notify(PacketCodec.buildPacket(0x09, byteArrayOf(0x01)))
        }
    }

    companion object {
        /** Waits for the app's GATT worker to connect to address, running main-thread work meanwhile. */
        fun await(address: String): Lamp {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            val deadline = System.currentTimeMillis() + 10_000
            while (shadowOf(device).bluetoothGatts.isEmpty()) {
                check(System.currentTimeMillis() < deadline) { "No GATT connection to $address" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
            return Lamp(shadowOf(device).bluetoothGatts.last())
        }
    }
}
