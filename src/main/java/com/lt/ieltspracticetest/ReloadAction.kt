/*
 * Handles a tap on the widget's reload control by either advancing a cached stack of entries
 * locally or asking the app for fresh data. It reads shared values from the home_widget plugin's
 * preferences: a syncing flag, a JSON array stack, a start time and an interval of 1 or 3 hours.
 * The entry shown is derived from elapsed time, so advancing means moving the start time back one
 * interval. When no later entry exists, it sets the syncing flag, redraws the widget and sends a
 * background broadcast; while that flag is set, a tap launches the main activity instead.
 */
package com.lt.ieltspracticetest

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

import es.antonborri.home_widget.HomeWidgetBackgroundIntent
import es.antonborri.home_widget.HomeWidgetPlugin

import org.json.JSONArray

class ReloadAction : ActionCallback {
    /**
     * Any exception, such as malformed stack JSON, is only logged. Preferences written before the
     * failure stay written.
     */
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        Log.d("VocabularyWidget", "WIDGET_DEBUG: ReloadAction triggered")
        try {
            val prefs = HomeWidgetPlugin.getData(context)
            val isSyncing = prefs.getBoolean("widget_is_syncing", false)

            if (isSyncing) {
                // A sync is already running: open the app so it syncs directly
                Log.d("VocabularyWidget", "WIDGET_DEBUG: Already syncing, opening app to sync directly")
                val intentSync = Intent(context, MainActivity::class.java).apply {
                    action = "es.antonborri.home_widget.action.LAUNCH"
                    data = Uri.parse("homeWidget://sync?homeWidget")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                context.startActivity(intentSync)
                return
            }

            val stackJson = prefs.getString("widget_data_stack", null)
            val startTimeMs = prefs.getLong("widget_stack_start_time", 0L)
            var intervalHours = prefs.getInt("widget_refresh_interval_hours", 1)
            // Any stored interval other than 1 or 3 hours falls back to 1.
            if (intervalHours != 1 && intervalHours != 3) intervalHours = 1

            if (stackJson != null && startTimeMs > 0) {
                val array = JSONArray(stackJson)
                val stackSize = array.length()
                val intervalMs = intervalHours * 3600L * 1000L
                val elapsed = System.currentTimeMillis() - startTimeMs
                // With a 1-hour interval and 2.5 hours elapsed, 9,000,000 / 3,600,000 gives index
                // 2.
                val currentIndex = (elapsed / intervalMs).toInt()

                Log.d("VocabularyWidget", "WIDGET_DEBUG: currentIndex=$currentIndex, stackSize=$stackSize")

                // Advances only while a later entry exists. With 5 entries, index 3 can move to 4,
                // but at index 4 the code falls through to a sync.
                if (currentIndex < stackSize - 1) {
                    // Move the start time back by one interval so the current index advances to the next entry
                    val newStartTimeMs = startTimeMs - intervalMs
                    Log.d("VocabularyWidget", "WIDGET_DEBUG: Shifting startTime native-side: $startTimeMs -> $newStartTimeMs")
                    prefs.edit().putLong("widget_stack_start_time", newStartTimeMs).apply()

                    // Update the widget's Glance UI directly
                    VocabularyWidget().update(context, glanceId)

                    // Warm up TTS and prefetch audio
                    WidgetTtsManager.prewarmAndPrefetch(context.applicationContext)
                    return
                }
            }

            // The stack is absent or exhausted: mark a sync as running and trigger the Flutter side
            Log.d("VocabularyWidget", "WIDGET_DEBUG: Stack exhausted or missing, triggering Flutter")
            // The flag is set before the broadcast so that later taps open the app instead of
            // sending another refresh; this action never clears it.
            prefs.edit().putBoolean("widget_is_syncing", true).apply()

            // Redraw the widget
            VocabularyWidget().update(context, glanceId)

            // Trigger the background Intent broadcast
            val uri = Uri.parse("homeWidget://updateWidget")
            HomeWidgetBackgroundIntent.getBroadcast(context, uri).send()

        } catch (e: Exception) {
            Log.e("VocabularyWidget", "WIDGET_DEBUG: Error in ReloadAction: ${e.message}")
        }
    }
}
