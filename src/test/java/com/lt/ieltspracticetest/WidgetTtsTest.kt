package com.lt.ieltspracticetest

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetTtsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = WidgetHost(app)
    private val cacheDir = File(app.cacheDir, "widget_tts_audio")

    init {
        // WidgetTtsManager keeps its engine for the whole run; once idle for longer than its
        // shutdown delay, the next use builds a new one, which this test's shadow then records.
        // Each test starts later than the one before, whether or not the clock was reset.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10L * ++testsStarted))
    }

    private companion object {
        var testsStarted = 0
    }

    @After
    fun drain() = host.close()

    private fun engine(): TextToSpeech? = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /** Finished cache files only: a synthesis in progress writes a .wav.tmp. */
    private fun cachedWavCount() = cacheDir.listFiles { f -> f.name.endsWith(".wav") }?.size

    /** Waits for WidgetTtsManager to build its engine, which then answers as a device's engine does. */
    private fun engineReady(): TextToSpeech {
        host.pumpUntil { engine() != null }
        return engine()!!.also {
            shadowOf(it).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
    }

    private fun storeStack(vararg words: String) {
        val stack = JSONArray()
        words.forEach { stack.put(JSONObject().put("title", it)) }
        HomeWidgetPlugin.getData(app).edit().putString("widget_data_stack", stack.toString()).apply()
    }

    @Test
    fun speakTapSpeaksWordLive() {
        storeStack("abundant")
        app.sendBroadcast(WidgetTtsReceiver.buildSpeakIntent(app, "abundant"))
        val engine = engineReady()
        host.pumpUntil { "abundant" in shadowOf(engine).spokenTextList }
        assertEquals(listOf("abundant"), shadowOf(engine).spokenTextList)
    }

    @Test
    fun placeholderWordSpeaksNothing() {
        app.sendBroadcast(WidgetTtsReceiver.buildSpeakIntent(app, "Tap to Refresh"))
        host.pumpUntil { false }
        assertNull(engine())
    }

    @Test
    fun prefetchWritesCurrentAndUpcomingWordsInStoredAccent() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK)
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter._tts_accent", "en-GB").apply()
        storeStack("abundant", "brevity", "candid")
        WidgetTtsManager.prewarmAndPrefetch(app)
        engineReady()
        host.pumpUntil { cachedWavCount() == 3 }
        val written = cacheDir.listFiles()!!.map { it.name.takeLast(4) + it.readText().trim() }.sorted()
        assertEquals(listOf(".wavabundant", ".wavbrevity", ".wavcandid"), written)
        assertEquals(Locale.UK, shadowOf(engine()!!).currentLanguage)
    }

    @Test
    fun speakTapPlaysCachedFileInsteadOfEngine() {
        storeStack("abundant")
        WidgetTtsManager.prewarmAndPrefetch(app)
        engineReady()
        assertTrue(host.pumpUntil { cachedWavCount() == 1 })
        app.sendBroadcast(WidgetTtsReceiver.buildSpeakIntent(app, "abundant"))
        host.pumpUntil { false }
        assertTrue(shadowOf(engine()!!).spokenTextList.isEmpty())
    }

    /** A device's engine: stop() ends the file synthesis in progress with onStop. */
    @Implements(TextToSpeech::class)
    class StoppingTextToSpeech : ShadowTextToSpeech() {
        private var synthesizing: String? = null

        @Implementation
        override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
            synthesizing = utteranceId
            return super.synthesizeToFile(text, params, file, utteranceId)
        }

        @Implementation
        override fun stop(): Int {
            synthesizing?.let { utteranceProgressListener?.onStop(it, false) }
            return super.stop()
        }
    }

    @Test
    @Config(shadows = [StoppingTextToSpeech::class])
    fun speakTapStopsPrefetchSynthesisAndCachingGoesOn() {
        storeStack("abundant", "brevity")
        WidgetTtsManager.prewarmAndPrefetch(app)
        host.pumpUntil { engine() != null }
        val engine = engine()!!
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        host.pumpUntil { shadowOf(engine).lastSynthesizeToFile != null }
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        val tappedAt = SystemClock.uptimeMillis()
        app.sendBroadcast(WidgetTtsReceiver.buildSpeakIntent(app, "brevity"))
        host.pumpUntil { "brevity" in shadowOf(engine).spokenTextList }
        assertTrue(SystemClock.uptimeMillis() - tappedAt < 3_000L)
        assertTrue(host.pumpUntil { cachedWavCount() == 2 })
    }

    @Test
    fun prefetchKeepsNewest48Files() {
        cacheDir.mkdirs()
        val old = (0 until 50).map { i ->
            File(cacheDir, "tts_old$i.wav").apply { writeText("x"); setLastModified(1_000_000L + i * 1000L) }
        }
        WidgetTtsManager.prewarmAndPrefetch(app)
        host.pumpUntil { cacheDir.listFiles()!!.size == 48 }
        assertEquals(48, cacheDir.listFiles()!!.size)
        assertTrue(!old[0].exists() && !old[1].exists() && old[2].exists())
    }
}
