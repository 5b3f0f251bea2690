// Stand-in for home_widget's background receiver (a Flutter plug-in, not served): a plain
// BroadcastReceiver; the real one hands the tap's URI to a Dart background callback.
package es.antonborri.home_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        android.util.Log.d("HomeWidget", "Background action ${intent.action}: ${intent.data}")
    }
}
