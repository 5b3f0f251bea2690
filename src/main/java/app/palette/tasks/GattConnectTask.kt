/*
 * Runs one connection attempt: it builds a GattSession from the plan and opens an LE GATT
 * connection without auto-connect, with GattCallbackImpl wrapping that session.
 */
package app.palette.tasks

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context

// Opens the GATT connection for one widget action; GattCallbackImpl drives the rest.
class GattConnectTask(
    private val device: BluetoothDevice,
    private val plan: PacketPlan,
    private val fastConnection: Boolean,
    private val finish: (Any?) -> Any?,
    private val context: Context,
) : Runnable {
    @SuppressLint("MissingPermission")
    override fun run() {
        val session = GattSession(plan, fastConnection, finish)
        // A throw from connectGatt counts like a null result, so the run still ends through finish
        // with false.
        val gatt = runCatching {
            device.connectGatt(context, false, GattCallbackImpl(session), BluetoothDevice.TRANSPORT_LE)
        }.getOrNull()
        if (gatt == null) {
            session.finish(false, "connectGatt failed for ${device.address}", null)
        }
    }
}
