/*
 * Handles home-screen widget broadcasts. Update broadcasts re-render each id through WidgetHelper.
 * An ACTION_EXECUTE broadcast records the tapped tile, a fresh token and an expiry time in the
 * widget preferences, re-renders the widget and schedules a DeferredWidgetTask for the timeout. It
 * then offers the action to Flutter over ACTION_CHANNEL, with a callback that wraps the native BLE
 * fallback. The medium and large subclasses add no code.
 */
package com.velvolor.Velvolor

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.palette.tasks.ActionResultHandler
import app.palette.tasks.BleExecutionTask
import app.palette.tasks.DeferredWidgetTask
import app.palette.tasks.FallbackBleAction
import app.palette.tasks.ResultCallbackAdapter
import app.widget.WidgetHelper
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

// The small device widget; the medium and large ones extend it, and the class name picks the size.
open class VelvoLorWidgetProvider : AppWidgetProvider() {

    companion object {
        const val ACTION_EXECUTE = "com.example.app.widget.EXECUTE"

        // The Flutter app caches its engine under this id and listens for widget actions on this
        // channel.
        const val FLUTTER_ENGINE_ID = "velvolor_engine"
        const val ACTION_CHANNEL = "velvolor/widget_actions"

        // A run that has not reported by then ends as a failure.
        const val RUN_TIMEOUT_MS = 30_000L

        /**
         * Tile n's views sit at index n-1 of TILE_IDS, LABEL_IDS, ICON_IDS and BACKGROUND_IDS, and
         * each array holds eight entries.
         */
        @JvmField
        val TILE_IDS = intArrayOf(
            R.id.tile_1, R.id.tile_2, R.id.tile_3, R.id.tile_4,
            R.id.tile_5, R.id.tile_6, R.id.tile_7, R.id.tile_8,
        )

        @JvmField
        val LABEL_IDS = intArrayOf(
            R.id.label_1, R.id.label_2, R.id.label_3, R.id.label_4,
            R.id.label_5, R.id.label_6, R.id.label_7, R.id.label_8,
        )

        @JvmField
        val ICON_IDS = intArrayOf(
            R.id.icon_1, R.id.icon_2, R.id.icon_3, R.id.icon_4,
            R.id.icon_5, R.id.icon_6, R.id.icon_7, R.id.icon_8,
        )

        @JvmField
        val BACKGROUND_IDS = intArrayOf(
            R.id.background_1, R.id.background_2, R.id.background_3, R.id.background_4,
            R.id.background_5, R.id.background_6, R.id.background_7, R.id.background_8,
        )
    }

    /**
     * Re-renders every id the broadcast lists; an empty array does nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            WidgetHelper.updateWidgetByProvider(context, widgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every other action, the update broadcast included, goes to AppWidgetProvider, which
        // calls onUpdate for updates.
        if (intent.action != ACTION_EXECUTE) {
            super.onReceive(context, intent)
            return
        }
        val widgetId = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
        // Without a device id or an action id, the intent is dropped before any state is written.
        val deviceId = intent.getStringExtra("device_id") ?: return
        val actionId = intent.getStringExtra("action_id") ?: return
        val tileIndex = intent.getIntExtra("tile_index", -1)
        // Only the run holding the current token may finish it, so a newer tap wins.
        val token = "${System.nanoTime()}-$widgetId"
        // Uses commit, not apply, so the re-render below already reads the running tile and token;
        // the expiry is now plus 30 000 ms.
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putInt("widget_running_tile_$widgetId", tileIndex)
            .putString("widget_running_token_$widgetId", token)
            .putLong("widget_running_expires_at_$widgetId", System.currentTimeMillis() + RUN_TIMEOUT_MS)
            .commit()
        WidgetHelper.updateWidgetByProvider(context, widgetId)
        Handler(Looper.getMainLooper()).postDelayed(
            DeferredWidgetTask(context, widgetId, token, 0),
            RUN_TIMEOUT_MS,
        )

        // Flutter handles the action first; a rejection or no running engine starts the native
        // BLE fallback.
        val task = BleExecutionTask(context, widgetId, token)
        // One BleExecutionTask, tied to this run's token, goes to both the fallback action and the
        // handler, so whichever path ends the run reports through the same token.
        val callback = ResultCallbackAdapter(
            ActionResultHandler(deviceId, FallbackBleAction(context, widgetId, deviceId, actionId, task), task, 0)
        )
        val engine = FlutterEngineCache.getInstance().get(FLUTTER_ENGINE_ID)
        if (engine == null) {
            callback.notImplemented()
            return
        }
        // Sends the widget id, device id, action id and tile index; the callback receives
        // Flutter's answer.
        MethodChannel(engine.dartExecutor.binaryMessenger, ACTION_CHANNEL).invokeMethod(
            "executeWidgetAction",
            mapOf("widgetId" to widgetId, "deviceId" to deviceId, "actionId" to actionId, "tileIndex" to tileIndex),
            callback,
        )
    }
}

class VelvoLorWidgetMediumProvider : VelvoLorWidgetProvider()

class VelvoLorWidgetLargeProvider : VelvoLorWidgetProvider()
