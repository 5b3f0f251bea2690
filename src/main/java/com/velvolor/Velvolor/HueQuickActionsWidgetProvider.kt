/*
 * Draws a home-screen widget with four quick-action buttons. On each update, it builds the layout
 * for every widget id and binds all four buttons from shared key-value data. Each button reads its
 * own id and label, falling back to a fixed default. A tap sends a broadcast to the home_widget
 * background receiver, with the chosen action id in the URI.
 */
package com.velvolor.Velvolor

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver

class HueQuickActionsWidgetProvider : AppWidgetProvider() {

    companion object {
        @JvmStatic
        fun bindActionButton(
            views: RemoteViews,
            context: Context,
            preferences: SharedPreferences,
            viewId: Int,
            actionIndex: Int,
            defaultAction: String,
            defaultLabel: String,
        ) {
            // Keys follow hue_action_<index>_id and hue_action_<index>_label. For example, index 2
            // with nothing stored gives "all_off" and "All Off". The elvis covers getString's
            // nullable return type.
            val actionId = preferences.getString("hue_action_${actionIndex}_id", defaultAction)
                ?: defaultAction
            val label = preferences.getString("hue_action_${actionIndex}_label", defaultLabel)
                ?: defaultLabel

            views.setTextViewText(viewId, label)

            val launchUri = Uri.parse("velvolor://widget?action=$actionId")
            val broadcastIntent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
                data = launchUri
                action = "es.antonborri.home_widget.action.BACKGROUND"
            }
            // All buttons share request code 0, but their different data URIs keep their
            // PendingIntents apart. FLAG_UPDATE_CURRENT refreshes any existing match.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                broadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(viewId, pendingIntent)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // One preferences file is read for the whole batch, so every widget instance shows the
        // same actions and labels.
        val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.hue_quick_actions_layout)

            bindActionButton(views, context, widgetData, R.id.action_1, 1, "all_on", "All On")
            bindActionButton(views, context, widgetData, R.id.action_2, 2, "all_off", "All Off")
            bindActionButton(views, context, widgetData, R.id.action_3, 3, "relax", "Relax")
            bindActionButton(views, context, widgetData, R.id.action_4, 4, "night", "Night")

            // Each id receives its own RemoteViews, built the same way.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
