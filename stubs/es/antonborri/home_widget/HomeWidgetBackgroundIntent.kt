/*
 * Stand-in for the home_widget Flutter plugin, which is not served here: only the members this
 * project calls, doing their work with plain Android APIs.
 */
package es.antonborri.home_widget

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object HomeWidgetBackgroundIntent {
    /** A broadcast of [uri] to the background receiver, which stands in for the Dart callback. */
    fun getBroadcast(context: Context, uri: Uri? = null): PendingIntent {
        val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
            action = "es.antonborri.home_widget.action.BACKGROUND"
            data = uri
        }
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

/** Where the plugin would run the app's Dart background callback; this stand-in logs the uri. */
class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("HomeWidget", "Background callback for ${intent.data}")
    }
}
