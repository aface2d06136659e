/*
 * The host's part that Android's launcher and WorkManager's startup provider play on a device:
 * WorkManager for Glance sessions, widget ids bound to a receiver, updates sent to it, the
 * texts of the views the widget then shows, and a user's click on one of them.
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
import dalvik.system.CloseGuard
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executor

class WidgetHost(private val app: Application) {
    private val appWidgetManager = AppWidgetManager.getInstance(app)

    init {
        // Each test's in-memory WorkManager database stays open for its Glance sessions.
        CloseGuard.setEnabled(false)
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

    /** Waits until the widget shows texts for which [done] holds, and returns its texts. */
    fun texts(id: Int, done: (List<String>) -> Boolean = { it.isNotEmpty() }): List<String> {
        var texts = emptyList<String>()
        pumpUntil {
            texts = shownTexts(id)
            done(texts)
        }
        return texts
    }

    /** Runs the main looper, moving its clock on, until [done] holds or ten seconds pass. */
    fun pumpUntil(done: () -> Boolean): Boolean {
        for (attempt in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** Clicks the view the widget shows with text or description [shown], or its nearest clickable parent. */
    fun click(id: Int, shown: String) {
        var view: View? = views(shadowOf(appWidgetManager).getViewFor(id)).first {
            (it as? TextView)?.text?.toString() == shown || it.contentDescription?.toString() == shown
        }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    private fun views(view: View?): List<View> = when (view) {
        is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        null -> emptyList()
        else -> listOf(view)
    }

    /**
     * Lets the timers of work still pending on the main looper run out, so that no job holds
     * WidgetTtsManager's engine across tests once Robolectric drops the looper's queue.
     */
    fun close() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(10)
        }
    }

    /** The colour of the shown text [text]. */
    fun textColor(id: Int, text: String): Int? =
        textViews(shadowOf(appWidgetManager).getViewFor(id)).firstOrNull { it.text.toString() == text }?.currentTextColor

    private fun textViews(view: View?): List<TextView> = views(view).filterIsInstance<TextView>()

    private fun shownTexts(id: Int): List<String> = views(shadowOf(appWidgetManager).getViewFor(id)).mapNotNull {
        when (it) {
            is TextView -> it.text.toString()
            is ViewGroup -> null
            else -> it.contentDescription?.toString()
        }
    }

    private companion object {
        /** Glance keeps its sessions by widget id for the whole run, so no test reuses one. */
        var nextId = 1
    }
}
