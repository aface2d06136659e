/*
 * The host's part that Android's launcher and WorkManager's startup provider play on a device:
 * WorkManager for Glance sessions, widget ids bound to a receiver, updates sent to it, and the
 * texts of the views the widget then shows.
 */
package com.lt.ieltspracticetest

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executor

class WidgetHost(private val app: Application) {
    private val appWidgetManager = AppWidgetManager.getInstance(app)
    private var nextId = 1

    init {
        val direct = Executor { it.run() }
        val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        )
    }

    /** Places a widget of [receiver] [widthDp] wide and sends it the update Android sends. */
    fun place(receiver: Class<*>, widthDp: Int): Int {
        val id = nextId++
        shadowOf(appWidgetManager).addBoundWidget(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(app, receiver)
            minWidth = widthDp
        })
        appWidgetManager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180)
        })
        // Delivered to this receiver alone, as Android does; Robolectric's sendBroadcast would
        // also hand it to the other widget's receiver, whose filter matches the same action.
        val provider = receiver.getDeclaredConstructor().newInstance() as BroadcastReceiver
        provider.setPendingResult(BroadcastReceiver.PendingResult(
            0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0))
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, receiver))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** Waits until the widget shows a text for which [done] holds, and returns all its texts. */
    fun texts(id: Int, done: (List<String>) -> Boolean = { it.isNotEmpty() }): List<String> {
        var texts = emptyList<String>()
        for (attempt in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts = shownTexts(id)
            if (done(texts)) return texts
            Thread.sleep(50)
        }
        return texts
    }

    private fun shownTexts(id: Int): List<String> {
        return collect(shadowOf(appWidgetManager).getViewFor(id) ?: return emptyList())
    }

    private fun collect(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }
}
