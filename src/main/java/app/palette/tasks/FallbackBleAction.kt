/*
 * Runs a widget action over native BLE. It checks `BLUETOOTH_CONNECT`, turns `actionId` into a
 * `PacketPlan`, resolves the Bluetooth device and hands the plan to `GattConnectTask` on a fresh
 * thread. The packets are either built by `PacketCodec` or read from HomeWidget preferences. Every
 * early rejection reports false through one `ResultReplyAction` wrapping `resultCallback`, and the
 * GATT task receives that same object for its final outcome. `invoke` returns `Unit` on every
 * path, whether or not the work started.
 */
package app.palette.tasks

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.util.concurrent.Executors

// Native BLE fallback used when Flutter does not handle a widget action
class FallbackBleAction(
    private val context: Context,
    private val widgetId: Int,
    private val deviceId: String,
    private val actionId: String,
    private val resultCallback: BleExecutionTask,
) : () -> Any {

    override fun invoke(): Any {
        android.util.Log.d("WidgetBle", "Native fallback: widgetId=$widgetId, deviceId=$deviceId, actionId=$actionId")
        val appContext = context.applicationContext
        // Created before any check, so the rejections below and the later GATT outcome all report
        // through this one object.
        val finish = ResultReplyAction(1, resultCallback)

        if (
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            android.util.Log.e("WidgetBle", "Native fallback rejected: BLUETOOTH_CONNECT permission is missing")
            finish(false)
            return Unit
        }

        // `turn_on` and `turn_off` build a single framed packet with command 0x09, for example
        // payload 0x01 gives `AE 00 09 01 01` followed by the CRC byte.
        val packetPlan = when (actionId) {
            "turn_on" -> PacketPlan(listOf(PacketCodec.buildPacket(0x09, byteArrayOf(0x01))), false)
            "turn_off" -> PacketPlan(listOf(PacketCodec.buildPacket(0x09, byteArrayOf(0x00))), false)
            "toggle" -> {
                val entry = PacketCodec.findWidgetEntry(appContext, "widget_devices", deviceId)
                // A missing device entry or `is_on` flag counts as off, so `toggle` then sends
                // payload 0x01.
                val isCurrentlyOn = entry?.optBoolean("is_on", false) == true
                val newState = if (isCurrentlyOn) 0x00 else 0x01
                PacketPlan(listOf(PacketCodec.buildPacket(0x09, byteArrayOf(newState.toByte()))), false)
            }
            else -> {
                // Any other `actionId` is treated as a scene id. `removePrefix` leaves ids without
                // `scene:` unchanged, so `scene:7` and `7` look up the same entry.
                val sceneId = actionId.removePrefix("scene:")
                val entry = PacketCodec.findWidgetEntry(appContext, "widget_scenes", sceneId)

                val packets = entry?.optJSONArray("packets_base64")
                // A non-empty `packets_base64` array takes priority over `packet_base64`. Blank
                // items and Base64 that fails to decode both become null.
                if (packets != null && packets.length() > 0) {
                    val decodedList = (0 until packets.length())
                        .map { index -> packets.optString(index).ifBlank { null } }
                        .map { raw -> raw?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() } }
                    // One null or invalid packet, judged by `parsePacket`'s header, length and CRC
                    // checks, rejects the whole scene instead of sending only part of it.
                    if (decodedList.any { it == null || PacketCodec.parsePacket(it) == null }) {
                        null
                    } else {
                        PacketPlan(packets = decodedList.filterNotNull(), needsPowerOn = false)
                    }
                } else if (entry != null) {
                    val packetBase64 = entry.optString("packet_base64")
                    if (packetBase64.isBlank()) null else {
                        val bytes = runCatching { Base64.decode(packetBase64, Base64.DEFAULT) }.getOrNull()
                        if (bytes == null || PacketCodec.parsePacket(bytes) == null) null else {
                        // Only the single-packet scene form asks for a power-on packet before the
                        // action.
                        PacketPlan(listOf(bytes), needsPowerOn = true)
                        }
                    }
                } else {
                    null
                }
            }
        }

        // A null plan here covers an unknown scene, an empty stored packet and any packet that
        // failed validation.
        if (packetPlan == null || packetPlan.packets.isEmpty()) {
            android.util.Log.e("WidgetBle", "Native fallback rejected: no packets for actionId=$actionId")
            finish(false)
            return Unit
        }

        val deviceEntry = PacketCodec.findWidgetEntry(appContext, "widget_devices", deviceId)
        // A missing device entry or flag gives false.
        val fastConnection = deviceEntry?.optBoolean("supports_fast_connection", false) == true

        // `runCatching` turns an address that `getRemoteDevice` rejects, or a null default
        // adapter, into a logged failure rather than a thrown exception.
        val device = runCatching {
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId)
        }.onFailure {
            android.util.Log.e("WidgetBle", "Cannot resolve Bluetooth device: $deviceId", it)
        }.getOrNull()

        if (device == null) {
            finish(false)
            return Unit
        }

        // GATT work runs on its own thread, so invoke() returns at once and the result arrives later
        // through finish. The executor is shut down once the task is queued, so its thread ends
        // after the task.
        Executors.newSingleThreadExecutor().apply {
            execute(GattConnectTask(device, packetPlan, fastConnection, finish, appContext))
            shutdown()
        }
        return Unit
    }
}
