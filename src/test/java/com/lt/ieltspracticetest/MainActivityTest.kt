package com.lt.ieltspracticetest

import android.media.MediaFormat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = WidgetHost(app)

    @After
    fun drain() = host.close()

    /** What the Flutter side gets back from one call on the converter channel. */
    private class Answer : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var done = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
        override fun notImplemented() { error = "notImplemented"; done = true }
    }

    private fun convert(arguments: Map<String, Any?>): Answer {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answer = Answer()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
            MainActivity.AUDIO_CHANNEL, MethodCall("convertWavToM4a", arguments), answer
        )
        host.pumpUntil { answer.done }
        return answer
    }

    /** A one-second 16 kHz mono 16-bit PCM WAV file. */
    private fun writeWav(file: File) {
        val samples = 16000
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) wav.putShort((Math.sin(i / 8.0) * 8000).toInt().toShort())
        file.writeBytes(wav.array())
    }

    @Test
    fun channelConvertsWavToM4a() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16384, 16384) { input, output ->
            output.put(input)
        })
        val input = File(app.cacheDir, "recording.wav").also(::writeWav)
        val output = File(app.cacheDir, "recording.m4a")
        val answer = convert(mapOf("inputPath" to input.path, "outputPath" to output.path))
        val result = answer.value as Map<*, *>
        assertEquals(output.path, result["outputPath"])
        assertEquals(output.length(), result["size"])
        assertTrue(output.length() > 0)
        assertTrue(result.toString(), (result["durationMs"] as Long) in 900L..1100L)
    }

    @Test
    fun missingInputAnswersNullAndIsReported() {
        val missing = File(app.cacheDir, "missing.wav").path
        val answer = convert(mapOf("inputPath" to missing, "outputPath" to File(app.cacheDir, "out.m4a").path))
        assertTrue(answer.done)
        assertNull(answer.value)
        assertNull(answer.error)
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").any { missing in it.msg })
    }

    @Test
    fun encoderFailureAnswersError() {
        val input = File(app.cacheDir, "recording.wav").also(::writeWav)
        val answer = convert(mapOf("inputPath" to input.path, "outputPath" to File(app.cacheDir, "out.m4a").path))
        assertEquals("CONVERSION_FAILED", answer.error)
    }

    @Test
    fun cardTapOpensApp() {
        val id = host.place(VocabularyWidgetReceiver::class.java, 250)
        host.texts(id) { "Tap to Refresh" in it }
        host.click(id, "Tap to Refresh")
        host.pumpUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.action)
    }
}
