/*
 * Speaks a vocabulary widget word aloud on tap, and keeps short audio files of the current and
 * upcoming words so later taps can play them without waking a speech engine. A tap goes through
 * speak. It increments activeToken to claim playback, stops whatever is playing and takes
 * transient audio focus. It then plays the cached WAV through MediaPlayer if one exists; otherwise
 * it initializes the shared TextToSpeech engine under engineMutex and speaks the word live. Either
 * path then reschedules a prefetch, which reads the widget's word stack and synthesizes missing
 * words to files one at a time under the same mutex. Each step compares activeToken to a captured
 * value, so a newer tap makes older playback and prefetch work give up, and an idle timer shuts
 * the engine down when no speak call is in progress.
 */
package com.lt.ieltspracticetest

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import es.antonborri.home_widget.HomeWidgetPlugin
import java.io.File
import java.security.MessageDigest
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import unnamed.SpeakOutcome

/**
 * Native on-device text-to-speech for the vocabulary home-screen widget.
 *
 * - The current stacked word and upcoming words are prefetched into internal audio cache files.
 * - Cached words are played with MediaPlayer; a live TextToSpeech engine is the fallback.
 */
object WidgetTtsManager {

    private const val TAG = "VocabularyWidget"
    private const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
    private const val FLUTTER_TTS_ACCENT_KEY = "flutter._tts_accent"
    private const val CACHE_DIR_NAME = "widget_tts_audio"
    /**
     * Upcoming words are counted from the current slot, so offset 0 repeats the current word and
     * at most 6 distinct words are queued for synthesis.
     */
    private const val PREFETCH_WORD_COUNT = 6
    /**
     * pruneCacheDirectory keeps at most this many .wav files, deleting the oldest by modification
     * time.
     */
    private const val MAX_CACHED_FILES = 48

    /**
     * Bounds each of speak's two paths: cached playback and live engine speech.
     */
    private const val RECEIVER_SAFETY_TIMEOUT_MS = 8_000L
    /**
     * Bounds the wait for the TextToSpeech onInit callback; a timeout is handled like a failed
     * init.
     */
    private const val INIT_TIMEOUT_MS = 2_500L
    /**
     * Bounds a single live utterance, a single file synthesis and a single cached playback.
     */
    private const val UTTERANCE_TIMEOUT_MS = 5_500L
    private const val START_WATCHDOG_MS = 1_800L
    /**
     * Used both as the idle shutdown delay and as the staleness limit after which
     * ensureInitializedLocked rebuilds a ready engine.
     */
    private const val IDLE_SHUTDOWN_MS = 30_000L

    /**
     * SupervisorJob keeps one failing launched job from cancelling the others. Main.immediate runs
     * launched work at once when already on the main thread.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes engine creation, live speech and file synthesis, since each of these replaces the
     * engine's single utterance progress listener.
     */
    private val engineMutex = Mutex()
    /**
     * Incremented by every speak call. Waiting code compares it with the value it captured, so the
     * most recent tap wins and earlier playback or prefetch stops at its next check.
     */
    private val activeToken = AtomicLong(0L)
    /**
     * Number of speak calls in progress; idle shutdown skips resetting the engine while this is
     * above zero.
     */
    private val activeSpeakCount = AtomicInteger(0)

    /**
     * Assigned as soon as an engine is constructed, before init finishes, so resetEngineLocked can
     * shut down an engine whose init fails or times out.
     */
    @Volatile
    private var ttsEngine: TextToSpeech? = null

    /**
     * True only after init succeeded and configuration finished; an engine present while this is
     * false is discarded on the next initialization.
     */
    @Volatile
    private var isEngineReady = false

    /**
     * Language tag last applied to the engine; when unchanged, ensureInitializedLocked skips
     * setLanguage.
     */
    @Volatile
    private var configuredLocaleTag: String? = null

    /**
     * Set by prewarmAndPrefetch when the locale is English. Because resolvePreferredLocale only
     * returns English locales, the first prewarm sets this to true.
     */
    @Volatile
    private var preferNetworkSynthesis = false

    /**
     * Set after a file synthesis fails, unless a newer tap stopped it, after which prefetch loops
     * return before synthesizing. No code in this object sets it back to false.
     */
    @Volatile
    private var prefetchBackedOff = false

    // Stops the playback in progress, so the next tap can cut it off immediately.
    @Volatile
    private var activeCancelHook: (() -> Unit)? = null

    /**
     * Player of the cached file now playing; stopActivePlaybackImmediate releases it when a new
     * tap arrives.
     */
    @Volatile
    private var activeMediaPlayer: MediaPlayer? = null

    /**
     * elapsedRealtime of the last engine use; it is 0 after a reset.
     */
    @Volatile
    private var lastEngineActiveRealtimeMs = 0L

    /**
     * Each schedule cancels this job first, so the shutdown delay counts from the last speak or
     * prefetch.
     */
    private var idleShutdownJob: Job? = null

    /**
     * Only one prefetch runs at a time; rescheduling cancels the running loop.
     */
    private var prefetchJob: Job? = null

    /**
     * Shared by the focus request, the engine and MediaPlayer so that all of them mark their
     * output as speech played as media.
     */
    private val speechAudioAttributes: AudioAttributes by lazy {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    /**
     * Returns the token that abandonTransientAudioFocus needs. That is the AudioFocusRequest on
     * API 26 and later, and null on older versions or on any exception. The grant result is not
     * checked, so playback goes ahead even if focus is denied.
     */
    private fun requestTransientAudioFocus(context: Context): Any? {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return null

        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(speechAudioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    // Focus changes need no handling for a single short word.
                    .setOnAudioFocusChangeListener { }
                    .build()
                audioManager.requestAudioFocus(focusRequest)
                // Returned so the same request object can be passed back when abandoning focus.
                focusRequest
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * On API 26 and later with a request token, abandons that request. Otherwise it uses the
     * legacy call with a null listener, matching the null listener used on the legacy request
     * path.
     */
    private fun abandonTransientAudioFocus(context: Context, focusToken: Any?) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusToken is AudioFocusRequest) {
                audioManager.abandonAudioFocusRequest(focusToken)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(null)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Resolves the locale, trims the cache and warms the engine, then schedules a prefetch, all on
     * mainScope without blocking the caller.
     */
    fun prewarmAndPrefetch(context: Context) {
        // The application context is captured by the coroutine and later jobs, so they do not hold
        // the caller's context.
        val appContext = context.applicationContext
        mainScope.launch {
            val locale = resolvePreferredLocale(appContext)
            preferNetworkSynthesis = locale.language.equals("en", ignoreCase = true)
            pruneCacheDirectory(getCacheDir(appContext))
            engineMutex.withLock {
                ensureInitializedLocked(appContext, locale)
            }
            // Passing the current token means a tap arriving later makes this prefetch stop at its
            // next check; that tap schedules its own prefetch.
            schedulePrefetchInternal(appContext, activeToken.get())
        }
    }

    /**
     * Runs speak on mainScope and calls onFinished in a finally block, so it runs after a normal
     * return, an exception or a cancellation.
     */
    fun launchSpeakFromReceiver(context: Context, word: String, onFinished: () -> Unit) {
        mainScope.launch {
            try {
                speak(context, word)
            } finally {
                onFinished()
            }
        }
    }

    suspend fun speak(context: Context, word: String) {
        val normalizedWord = word.trim()
        // Blank words and the two widget placeholder labels return here before any playback state
        // is touched.
        if (!isSpeakableWord(normalizedWord)) return

        withContext(Dispatchers.Main.immediate) {
            // Claimed before stopping the old playback, so the superseded speak and any prefetch
            // see a token mismatch at their next check.
            val requestId = activeToken.incrementAndGet()
            // Completes the previous playback's wait with false, so that speak call unwinds
            // instead of playing on.
            stopActivePlaybackImmediate()
            // Counted before any suspension, so an idle shutdown that is waiting on the mutex sees
            // this call and keeps the engine.
            activeSpeakCount.incrementAndGet()
            val focusToken = requestTransientAudioFocus(context)

            try {
                // Prefer an already-warmed private cache file. This is the low-latency path.
                try {
                    val locale = resolvePreferredLocale(context)
                    val cachedFile = getCachedWavFile(context, normalizedWord, locale.toLanguageTag())
                    if (cachedFile.exists() && cachedFile.length() > 0L) {
                        // A timeout yields null and is ignored; either way the cached path ends
                        // here.
                        withTimeoutOrNull(RECEIVER_SAFETY_TIMEOUT_MS) {
                            playCachedWav(cachedFile, requestId)
                        }
                        // Only the newest request schedules a prefetch; a superseded one leaves
                        // that to the newer call.
                        if (activeToken.get() == requestId) {
                            schedulePrefetchInternal(context, requestId)
                        }
                        // Once a cached file exists, the live engine is not tried, even if
                        // playback failed or was interrupted. This return still runs the finally
                        // block below.
                        return@withContext
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation and timeouts propagate instead of dropping through
                    // to the live engine path.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "WIDGET_DEBUG: Cached TTS playback failed, falling back: ${e.message}")
                }

                // Last resort before cache warm-up has run: wake/init a live engine and speak directly.
                try {
                    withTimeoutOrNull(RECEIVER_SAFETY_TIMEOUT_MS) {
                        engineMutex.withLock {
                            // Checked after acquiring the mutex, because a newer tap may have
                            // arrived while this call waited behind a prefetch.
                            if (activeToken.get() != requestId) return@withLock
                            val locale = resolvePreferredLocale(context)
                            // A null engine, from a failed or timed-out init, means the word is
                            // not spoken.
                            val engine = ensureInitializedLocked(context, locale) ?: return@withLock
                            speakUtterance(engine, normalizedWord, requestId)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "WIDGET_DEBUG: TTS speak failed: ${e.message}")
                }

                // After live speech, the prefetch writes the cache file, so the next tap on the
                // same word uses MediaPlayer.
                if (activeToken.get() == requestId) {
                    schedulePrefetchInternal(context, requestId)
                }
            } finally {
                // Runs on every path, including the early cached return and cancellation.
                abandonTransientAudioFocus(context, focusToken)
                activeSpeakCount.decrementAndGet()
                // Restarts the idle timer; the engine survives only if another call arrives within
                // the delay.
                scheduleIdleShutdown()
            }
        }
    }

    private fun getCacheDir(context: Context): File {
        val cacheDir = File(context.cacheDir, CACHE_DIR_NAME)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir
    }

    /**
     * Builds the file name from a SHA-256 of the lowercased word and tag. For example, "Apple"
     * with "en-US" and "apple" with "EN-us" both hash the key "apple|en-us" and share one file.
     * Sixteen bytes at two hex characters each give a 32-character name, "tts_<hash>.wav".
     */
    private fun getCachedWavFile(context: Context, word: String, localeTag: String): File {
        val key = "${word.lowercase(Locale.ROOT)}|${localeTag.trim().lowercase(Locale.ROOT)}"
        val messageDigest = MessageDigest.getInstance("SHA-256")
        val hashBytes = messageDigest.digest(key.toByteArray(Charsets.UTF_8))
        // The first half of the digest is enough for a cache file name.
        val hash = buildString(32) {
            for (i in 0 until 16) {
                // Formatter renders a negative Byte as unsigned, so -1 becomes "ff" and every byte
                // yields exactly two characters.
                append(String.format(Locale.US, "%02x", hashBytes[i]))
            }
        }
        return File(getCacheDir(context), "tts_$hash.wav")
    }

    fun isSpeakableWord(word: String?): Boolean {
        // Null is treated like an empty string and is not speakable.
        val normalized = word?.trim().orEmpty()
        return normalized.isNotEmpty() &&
            normalized != "Tap to Refresh" &&
            normalized != "Placeholder"
    }

    /**
     * Reads the accent tag that the Flutter side stores in its shared preferences file under a
     * "flutter."-prefixed key. A missing or unreadable value becomes "en-US", and an empty one
     * becomes Locale.US. Any non-English result is replaced by Locale.US, so "en-GB" is kept but
     * "fr-FR" becomes en-US.
     */
    private fun resolvePreferredLocale(context: Context): Locale {
        val localeTag = try {
            context.getSharedPreferences(FLUTTER_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(FLUTTER_TTS_ACCENT_KEY, "en-US")
                ?.trim()
                .orEmpty()
        } catch (_: Exception) {
            "en-US"
        }

        val locale = if (localeTag.isNotEmpty()) {
            Locale.forLanguageTag(localeTag)
        } else {
            Locale.US
        }

        return if (locale.language.equals("en", ignoreCase = true)) {
            locale
        } else {
            Locale.US
        }
    }

    /**
     * Every caller holds engineMutex. Returns a ready engine or null. It reuses the current engine
     * when fresh and already set to the locale, retags it when only the locale differs, and
     * otherwise shuts it down and builds a new one.
     */
    private suspend fun ensureInitializedLocked(context: Context, locale: Locale): TextToSpeech? {
        val now = SystemClock.elapsedRealtime()
        val existingEngine = ttsEngine
        if (existingEngine != null && isEngineReady) {
            // For example, last use at 100000 ms and now at 131000 ms gives 31000, which exceeds
            // 30000, so the engine is rebuilt even if the idle job has not run yet.
            val idleTooLong = now - lastEngineActiveRealtimeMs > IDLE_SHUTDOWN_MS
            if (idleTooLong) {
                resetEngineLocked(stopOnly = false)
            } else {
                val localeTag = locale.toLanguageTag()
                if (configuredLocaleTag == localeTag) {
                    lastEngineActiveRealtimeMs = now
                    return existingEngine
                }
                // If the live engine rejects every candidate locale, it is reset and rebuilt
                // below.
                if (applyLocaleSafe(existingEngine, locale)) {
                    configuredLocaleTag = localeTag
                    lastEngineActiveRealtimeMs = now
                    return existingEngine
                }
                resetEngineLocked(stopOnly = false)
            }
        } else if (existingEngine != null) {
            // An engine that exists but never became ready, such as one left from an interrupted
            // init, is discarded before a new one is built.
            resetEngineLocked(stopOnly = false)
        }

        val initDeferred = CompletableDeferred<Int>()
        val createdEngine = try {
            // The init callback completes the deferred; a later second call to complete has no
            // effect.
            TextToSpeech(context) { status -> initDeferred.complete(status) }
        } catch (e: Exception) {
            Log.e(TAG, "WIDGET_DEBUG: Failed to construct TextToSpeech: ${e.message}")
            return null
        }
        // Stored before awaiting so the resets below shut down this instance.
        ttsEngine = createdEngine

        val status = try {
            // A timeout gives null, which fails the SUCCESS check below.
            withTimeoutOrNull(INIT_TIMEOUT_MS) { initDeferred.await() }
        } catch (e: CancellationException) {
            // Passing true skips stop() and only shuts the engine down.
            resetEngineLocked(stopOnly = true)
            throw e
        }
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "WIDGET_DEBUG: TextToSpeech init failed or timed out (status=$status)")
            resetEngineLocked(stopOnly = true)
            return null
        }

        return try {
            createdEngine.setAudioAttributes(speechAudioAttributes)
            // A locale failure is only logged; the engine is still returned and used.
            if (!applyLocaleSafe(createdEngine, locale)) {
                Log.w(TAG, "WIDGET_DEBUG: English locale unavailable on TTS engine")
            }
            // A rate below 1.0 speaks slightly slower than the engine's normal rate.
            createdEngine.setSpeechRate(0.90f)
            createdEngine.setPitch(1.0f)
            isEngineReady = true
            configuredLocaleTag = locale.toLanguageTag()
            lastEngineActiveRealtimeMs = SystemClock.elapsedRealtime()
            createdEngine
        } catch (e: Exception) {
            Log.e(TAG, "WIDGET_DEBUG: TextToSpeech configuration error: ${e.message}")
            resetEngineLocked(stopOnly = true)
            null
        }
    }

    /**
     * Sets the requested locale, falling back to other English locales. When network synthesis
     * is preferred, an installed English network voice is selected if one exists.
     */
    private fun applyLocaleSafe(engine: TextToSpeech, locale: Locale): Boolean {
        // Candidates are tried in order, and the first whose setLanguage result is neither missing
        // data nor unsupported wins. The method returns true when any candidate is accepted, not
        // only the requested one; for example, an en-AU request without data can succeed with
        // Locale.US.
        val localesToTry = listOf(locale, Locale.US, Locale.UK, Locale.ENGLISH)
        var primaryAvailable = false
        for (candidate in localesToTry) {
            try {
                val result = engine.setLanguage(candidate)
                if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    primaryAvailable = true
                    break
                }
            } catch (_: Exception) {
            }
        }

        // Picks the first English voice that needs a network connection and lacks the
        // "notInstalled" feature; with none found, the language set above stays in effect.
        if (preferNetworkSynthesis) {
            try {
                val preferredNetworkVoice = engine.voices.orEmpty()
                    .firstOrNull { voice ->
                        voice.locale.language.equals("en", ignoreCase = true) &&
                            voice.isNetworkConnectionRequired &&
                            "notInstalled" !in (voice.features ?: emptySet())
                    }
                if (preferredNetworkVoice != null) {
                    engine.voice = preferredNetworkVoice
                }
            } catch (_: Exception) {
            }
        }

        return primaryAvailable
    }

    /**
     * A new bundle is built for each request; the network synthesis flag is added only when
     * network synthesis is preferred.
     */
    private fun buildSynthesisParams(): Bundle {
        return Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
            if (preferNetworkSynthesis) {
                putString(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true")
            }
        }
    }

    private suspend fun speakUtterance(
        engine: TextToSpeech,
        word: String,
        requestId: Long
    ): SpeakOutcome {
        // A request superseded before it starts returns without touching the engine.
        if (activeToken.get() != requestId) return SpeakOutcome.INTERRUPTED

        // The request id and uptime in the id keep callbacks from an earlier utterance on the same
        // engine from completing this deferred.
        val utteranceId = "widget_tts_${requestId}_${SystemClock.uptimeMillis()}"
        return withTimeoutOrNull(UTTERANCE_TIMEOUT_MS) {
            val outcome = CompletableDeferred<SpeakOutcome>()
            // Replaces any previous listener, which is why live speech and file synthesis must run
            // under engineMutex.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {
                }

                override fun onDone(id: String?) {
                    if (id == utteranceId) outcome.complete(SpeakOutcome.COMPLETED)
                }

                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) {
                    if (id == utteranceId) outcome.complete(SpeakOutcome.FAILED)
                }

                override fun onStop(id: String?, interrupted: Boolean) {
                    if (id == utteranceId) outcome.complete(SpeakOutcome.INTERRUPTED)
                }
            })
            // QUEUE_FLUSH drops anything queued. A non-success return completes FAILED at once
            // instead of waiting for the timeout.
            if (engine.speak(word, TextToSpeech.QUEUE_FLUSH, buildSynthesisParams(), utteranceId) != TextToSpeech.SUCCESS) {
                outcome.complete(SpeakOutcome.FAILED)
            }
            // Ends on onDone, onError or onStop for this id; stopActivePlaybackImmediate's engine
            // stop triggers onStop, giving INTERRUPTED.
            outcome.await()
        } ?: SpeakOutcome.FAILED
    }

    private fun scheduleIdleShutdown() {
        idleShutdownJob?.cancel()
        idleShutdownJob = mainScope.launch {
            delay(IDLE_SHUTDOWN_MS)
            engineMutex.withLock {
                // Keep the engine while a word is still being spoken.
                if (activeSpeakCount.get() == 0) {
                    // The default false stops the engine before shutting it down; the next use
                    // constructs a fresh engine.
                    resetEngineLocked()
                }
            }
        }
    }

    private fun schedulePrefetchInternal(
        context: Context,
        prefetchTokenAtSchedule: Long,
        stackJsonHint: String? = null
    ) {
        // Cancels the running prefetch, so only the most recently scheduled one proceeds.
        prefetchJob?.cancel()
        prefetchJob = mainScope.launch {
            try {
                // A tap that arrived between scheduling and start makes this prefetch exit at
                // once.
                if (activeToken.get() != prefetchTokenAtSchedule) return@launch

                val locale = resolvePreferredLocale(context)
                val words = ArrayList<String>(PREFETCH_WORD_COUNT)
                // The current word goes first so it is synthesized before the upcoming ones; the
                // !in check skips its repeat from offset 0.
                readCurrentWidgetWord(context).takeIf(::isSpeakableWord)?.let(words::add)
                collectUpcomingWords(context, PREFETCH_WORD_COUNT)
                    .filter(::isSpeakableWord)
                    .forEach { word ->
                        if (word !in words) words.add(word)
                    }

                if (words.isEmpty()) return@launch

                pruneCacheDirectory(getCacheDir(context))

                for (word in words) {
                    // Rechecked per word, so a tap stops the loop between words.
                    if (activeToken.get() != prefetchTokenAtSchedule) return@launch
                    if (prefetchBackedOff) return@launch
                    val outputFile = getCachedWavFile(context, word, locale.toLanguageTag())
                    // Words that already have a non-empty file are skipped, so repeated prefetches
                    // only fill gaps.
                    if (outputFile.exists() && outputFile.length() > 0L) continue

                    // The lock is taken per word, so a waiting tap can get the engine between two
                    // syntheses.
                    engineMutex.withLock {
                        if (activeToken.get() != prefetchTokenAtSchedule) return@withLock
                        val engine = ensureInitializedLocked(context, locale) ?: return@withLock
                        if (!synthesizeWordToWavLocked(context, engine, word, outputFile)) {
                            // One failed synthesis stops this loop and, through the flag, every
                            // later prefetch; one that a newer tap stopped sets no flag.
                            if (activeToken.get() == prefetchTokenAtSchedule) prefetchBackedOff = true
                            return@withLock
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Restarts the idle timer after prefetch ends, so the engine is shut down once
                // prefetch activity has stopped.
                scheduleIdleShutdown()
            }
        }
    }

    /**
     * Writes to a temp file and renames it only when synthesis reports done and the file is
     * non-empty, so a .wav name appears only for a finished file. Returns whether that check
     * passed.
     */
    private suspend fun synthesizeWordToWavLocked(
        context: Context,
        engine: TextToSpeech,
        word: String,
        outputFile: File
    ): Boolean {
        // The temp file sits next to its target, so the rename stays within one directory;
        // pruneCacheDirectory deletes leftovers because they end in ".tmp".
        val tempFile = File(getCacheDir(context), "${outputFile.name}.tmp")
        try {
            if (tempFile.exists()) tempFile.delete()
        } catch (_: Exception) {
        }

        val utteranceId = "widget_prefetch_${SystemClock.uptimeMillis()}"
        val synthesized = withTimeoutOrNull(UTTERANCE_TIMEOUT_MS) {
            val finished = CompletableDeferred<Boolean>()
            // The wait ends through onDone, onError, onStop or the timeout; a tap's engine stop
            // triggers onStop, giving false at once.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {
                }

                override fun onDone(id: String?) {
                    if (id == utteranceId) finished.complete(true)
                }

                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) {
                    if (id == utteranceId) finished.complete(false)
                }

                override fun onStop(id: String?, interrupted: Boolean) {
                    if (id == utteranceId) finished.complete(false)
                }
            })
            if (engine.synthesizeToFile(word, buildSynthesisParams(), tempFile, utteranceId) != TextToSpeech.SUCCESS) {
                finished.complete(false)
            }
            finished.await()
        } ?: false

        // The file checks and rename run on the IO dispatcher instead of the main thread.
        return withContext(Dispatchers.IO) {
            val success = synthesized && tempFile.exists() && tempFile.length() > 0L
            if (success) {
                tempFile.renameTo(outputFile)
            }
            success
        }
    }

    /**
     * Plays the file with a new MediaPlayer and returns true only when playback completes; errors,
     * interruption, supersession and timeout give false.
     */
    private suspend fun playCachedWav(file: File, requestId: Long): Boolean {
        return withTimeoutOrNull(UTTERANCE_TIMEOUT_MS) {
            if (activeToken.get() != requestId) return@withTimeoutOrNull false

            val player = MediaPlayer()
            val done = CompletableDeferred<Boolean>()

            // Published so stopActivePlaybackImmediate can stop this player and end the await
            // below with false.
            val cancelHook: () -> Unit = {
                try {
                    player.stop()
                } catch (_: Exception) {
                }
                done.complete(false)
            }
            activeCancelHook = cancelHook

            try {
                player.setAudioAttributes(speechAudioAttributes)
                player.setDataSource(file.absolutePath)
                player.setOnCompletionListener { done.complete(true) }
                player.setOnErrorListener { _, _, _ ->
                    done.complete(false)
                    true
                }
                // Synchronous prepare of a local file; an exception here is logged and returns
                // false.
                player.prepare()
                activeMediaPlayer = player
                player.start()
                // Rechecked after start; if a newer request holds the token, playback stops at
                // once and returns false.
                if (activeToken.get() != requestId) {
                    cancelHook()
                    return@withTimeoutOrNull false
                }
                done.await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "WIDGET_DEBUG: Cached audio playback error: ${e.message}")
                false
            } finally {
                // Identity checks keep this call from clearing a hook or player that a newer call
                // has already published.
                if (activeCancelHook === cancelHook) activeCancelHook = null
                if (activeMediaPlayer === player) activeMediaPlayer = null
                // Stop may throw if the player was never started or was already released; errors
                // are swallowed so release is still attempted.
                try {
                    player.stop()
                } catch (_: Exception) {
                }
                try {
                    player.release()
                } catch (_: Exception) {
                }
            }
        } ?: false
    }

    /**
     * Called at the start of speak, on the main thread. It first runs the cancel hook, which
     * completes the old playback's wait. It then resets and releases the published player, and
     * finally stops a ready engine, which interrupts a live utterance.
     */
    private fun stopActivePlaybackImmediate() {
        val cancelHook = activeCancelHook
        activeCancelHook = null
        cancelHook?.invoke()

        val player = activeMediaPlayer
        if (player != null) {
            activeMediaPlayer = null
            try {
                player.reset()
                player.release()
            } catch (_: Exception) {
            }
        }

        if (isEngineReady) {
            try {
                ttsEngine?.stop()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Clears every piece of engine state before shutting the engine down, so the next
     * ensureInitializedLocked starts from nothing.
     */
    private fun resetEngineLocked(stopOnly: Boolean = false) {
        val engine = ttsEngine
        ttsEngine = null
        isEngineReady = false
        configuredLocaleTag = null
        lastEngineActiveRealtimeMs = 0L

        if (engine != null) {
            try {
                // Detaching the listener first keeps late callbacks from the dying engine away
                // from pending deferreds.
                engine.setOnUtteranceProgressListener(null)
            } catch (_: Exception) {
            }
            // Passing true skips stop(); shutdown is always attempted.
            if (!stopOnly) {
                try {
                    engine.stop()
                } catch (_: Exception) {
                }
            }
            try {
                engine.shutdown()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Deletes leftover .tmp files first, then deletes the oldest .wav files when there are more
     * than 48; for example, 51 files leave the 3 oldest deleted. Playback does not modify the
     * files, so age follows when each file was written.
     */
    private fun pruneCacheDirectory(cacheDir: File) {
        try {
            val entries = cacheDir.listFiles() ?: return
            val stale = ArrayList<File>()
            entries.forEach { file ->
                if (file.name.endsWith(".tmp", ignoreCase = false)) {
                    stale.add(file)
                }
            }
            for (staleFile in stale) {
                try {
                    staleFile.delete()
                } catch (_: Exception) {
                }
            }

            val wavFiles = cacheDir.listFiles { file ->
                file.isFile && file.name.endsWith(".wav", ignoreCase = false)
            } ?: return
            if (wavFiles.size <= MAX_CACHED_FILES) return

            Arrays.sort(wavFiles, Comparator { left, right ->
                left.lastModified().compareTo(right.lastModified())
            })
            val deleteCount = wavFiles.size - MAX_CACHED_FILES
            for (i in 0 until deleteCount) {
                try {
                    wavFiles[i].delete()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The current slot is the elapsed time since the stack start divided by the interval, modulo
     * the stack size. For example, a start at 10:00, now 15:30 and a 1-hour interval give cycle 5,
     * which is slot 1 in a stack of 4. Intervals other than 1 or 3 hours are treated as 1.
     */
    fun readCurrentWidgetWord(context: Context): String {
        return try {
            val prefs = HomeWidgetPlugin.getData(context)
            val stackJson = prefs.getString("widget_data_stack", null)
                ?: return ""
            // A missing start time defaults to now, giving cycle 0 and the first item.
            val startTime = readLongSafe(prefs, "widget_stack_start_time", System.currentTimeMillis())
            val intervalHours = readIntSafe(prefs, "widget_refresh_interval_hours", 1)
                .takeIf { it == 1 || it == 3 }
                ?: 1
            val intervalMillis = intervalHours * 3_600_000L
            val cycleIndex = (System.currentTimeMillis() - startTime) / intervalMillis
            val jsonArray = JSONArray(stackJson)
            val stackSize = jsonArray.length()
            if (stackSize <= 0) return ""
            // floorMod keeps the slot non-negative when the clock is before the start time; cycle
            // -1 in a stack of 4 gives slot 3.
            val slotIndex = Math.floorMod(cycleIndex, stackSize.toLong()).toInt()
            // A missing object or title yields an empty string, which isSpeakableWord rejects.
            jsonArray.optJSONObject(slotIndex)?.optString("title", "")?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Uses the same slot arithmetic as readCurrentWidgetWord, then walks forward with wraparound.
     * For example, slot 3 in a stack of 5 with limit 6 visits slots 3, 4, 0, 1 and 2. The
     * LinkedHashSet drops duplicate titles and keeps visiting order.
     */
    private fun collectUpcomingWords(
        context: Context,
        limit: Int
    ): List<String> {
        val seen = LinkedHashSet<String>()
        try {
            val prefs = HomeWidgetPlugin.getData(context)
            val stackJson = prefs.getString("widget_data_stack", null)
                ?: return emptyList()
            val startTime = readLongSafe(prefs, "widget_stack_start_time", System.currentTimeMillis())
            val intervalHours = readIntSafe(prefs, "widget_refresh_interval_hours", 1)
                .takeIf { it == 1 || it == 3 }
                ?: 1
            val intervalMillis = intervalHours * 3_600_000L
            val cycleIndex = (System.currentTimeMillis() - startTime) / intervalMillis
            val jsonArray = JSONArray(stackJson)
            val stackSize = jsonArray.length()
            if (stackSize <= 0) return emptyList()
            val slotIndex = Math.floorMod(cycleIndex, stackSize.toLong()).toInt()
            for (offset in 0 until minOf(limit, stackSize)) {
                val nextSlot = (slotIndex + offset) % stackSize
                val word = jsonArray.optJSONObject(nextSlot)
                    ?.optString("title", "")
                    ?.trim()
                    .orEmpty()
                if (isSpeakableWord(word)) {
                    seen.add(word)
                }
            }
        } catch (_: Exception) {
        }
        return seen.toList()
    }

    /**
     * If the key holds another numeric type, such as a Long, getInt throws ClassCastException and
     * the raw Number is converted; a non-numeric value gives the default.
     */
    private fun readIntSafe(prefs: SharedPreferences, key: String, defaultValue: Int): Int {
        return try {
            prefs.getInt(key, defaultValue)
        } catch (_: ClassCastException) {
            when (val raw = prefs.all[key]) {
                is Number -> raw.toInt()
                else -> defaultValue
            }
        } catch (_: Exception) {
            defaultValue
        }
    }

    /**
     * If the key holds another numeric type, such as an Integer, getLong throws ClassCastException
     * and the raw Number is widened; a non-numeric value gives the default.
     */
    private fun readLongSafe(prefs: SharedPreferences, key: String, defaultValue: Long): Long {
        return try {
            prefs.getLong(key, defaultValue)
        } catch (_: ClassCastException) {
            when (val raw = prefs.all[key]) {
                is Number -> raw.toLong()
                else -> defaultValue
            }
        } catch (_: Exception) {
            defaultValue
        }
    }
}
