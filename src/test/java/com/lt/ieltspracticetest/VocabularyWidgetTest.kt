package com.lt.ieltspracticetest

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VocabularyWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = WidgetHost(app)
    private val prefs = HomeWidgetPlugin.getData(app)

    @After
    fun drain() = host.close()

    /** Stores a stack the way the Flutter side does, its first entry current. */
    private fun storeStack(vararg words: String) {
        val stack = JSONArray()
        words.forEach {
            stack.put(JSONObject().put("title", it).put("definition", "meaning of $it").put("example", "An $it example."))
        }
        prefs.edit()
            .putString("widget_data_stack", stack.toString())
            .putLong("widget_stack_start_time", System.currentTimeMillis() - 60_000L)
            .apply()
    }

    private fun reload(id: Int) = host.click(id, "Refresh vocabulary")

    @Test
    fun showsCurrentEntryOfStack() {
        storeStack("abundant", "brevity")
        val id = host.place(VocabularyWidgetReceiver::class.java, 250)
        val texts = host.texts(id) { "abundant" in it }
        assertTrue(texts.toString(), texts.containsAll(listOf("VOCABULARY", "abundant", "meaning of abundant", "Speak vocabulary")))
    }

    @Test
    fun withoutStackShowsPlaceholderAndNoSpeaker() {
        val id = host.place(VocabularyWidgetReceiver::class.java, 250)
        val texts = host.texts(id) { "Tap to Refresh" in it }
        assertTrue(texts.toString(), "Tap to Refresh" in texts)
        assertFalse(texts.toString(), "Speak vocabulary" in texts)
    }

    @Test
    fun compactLayoutUnder200dpLeavesOutExample() {
        storeStack("abundant")
        val wide = host.texts(host.place(VocabularyWidgetReceiver::class.java, 250)) { "abundant" in it }
        val compact = host.texts(host.place(VocabularyWidgetReceiver::class.java, 180)) { "abundant" in it }
        assertTrue(wide.toString(), "An abundant example." in wide)
        assertTrue(compact.toString(), "abundant" in compact && "An abundant example." !in compact)
    }

    @Test
    fun themeModeChoosesPaletteIgnoringCase() {
        storeStack("abundant")
        prefs.edit().putString("widget_theme_mode", "Dark").apply()
        val dark = host.place(VocabularyWidgetReceiver::class.java, 250)
        host.texts(dark) { "abundant" in it }
        prefs.edit().putString("widget_theme_mode", "LIGHT").apply()
        val light = host.place(VocabularyWidgetReceiver::class.java, 250)
        host.texts(light) { "abundant" in it }
        assertEquals(Color.WHITE, host.textColor(dark, "abundant"))
        assertEquals(0xFF2E3E5C.toInt(), host.textColor(light, "abundant"))
    }

    @Test
    fun reloadShowsNextEntry() {
        storeStack("abundant", "brevity")
        val id = host.place(VocabularyWidgetReceiver::class.java, 250)
        host.texts(id) { "abundant" in it }
        reload(id)
        val texts = host.texts(id) { "brevity" in it }
        assertTrue(texts.toString(), "brevity" in texts && "meaning of brevity" in texts)
    }

    @Test
    fun reloadAtEndOfStackAsksAppToSync() {
        storeStack("abundant")
        val id = host.place(VocabularyWidgetReceiver::class.java, 250)
        host.texts(id) { "abundant" in it }
        reload(id)
        val texts = host.texts(id) { "SYNCING…" in it }
        assertTrue(texts.toString(), "SYNCING…" in texts)
        assertTrue(prefs.getBoolean("widget_is_syncing", false))
        val sent = shadowOf(app).broadcastIntents.map(Intent::getData)
        assertTrue(sent.toString(), Uri.parse("homeWidget://updateWidget") in sent)
    }

    @Test
    fun reloadWhileSyncingOpensApp() {
        prefs.edit().putBoolean("widget_is_syncing", true).apply()
        val id = host.place(VocabularyWidgetReceiver::class.java, 250)
        host.texts(id) { "Refresh vocabulary" in it }
        reload(id)
        host.pumpUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.action)
        assertEquals(Uri.parse("homeWidget://sync?homeWidget"), started.data)
    }
}
