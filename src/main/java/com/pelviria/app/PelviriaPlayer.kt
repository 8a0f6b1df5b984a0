/*
 * Speaks a segmented message aloud in order: text segments go through Android TextToSpeech and
 * emoji segments play short sounds from a SoundPool, one after another inside a coroutine on the
 * main dispatcher. Engine callbacks are turned into suspending calls by storing continuations in
 * maps keyed by utterance id or sound id, and the TTS listener or the SoundPool load listener
 * resumes them. Each play call gets a fresh token, and the start and stop callbacks fire only for
 * the token that is still active, so late events from a superseded run are ignored. Construction
 * starts TTS setup, and release must be the last call.
 */
package com.pelviria.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Main player for Pelviria content.
 * Handles sequential playback of text (via TTS) and emoji sounds (via SoundPool).
 */
class PelviriaPlayer(private val context: Context) : TextToSpeech.OnInitListener {

    companion object {
        private const val TAG = "PelviriaPlayer"
        /**
         * Upper bound for ensureTtsReady's wait; once it passes, playback goes on whether or not
         * the engine has reported back.
         */
        private const val TTS_INIT_TIMEOUT_MS = 5000L
        /**
         * The real length of a sound is never measured, so the next segment starts 600 ms after
         * the sound begins, whatever its length.
         */
        private const val EMOJI_SOUND_DURATION_MS = 600L  // Fallback delay
    }

    private var tts: TextToSpeech? = null
    /**
     * Set only in onInit; it ends up true after any successful init, even when French is missing,
     * and stays false if init fails.
     */
    private var ttsReady = false
    /**
     * Filled by ensureTtsReady while it waits, then resumed and cleared by onInit.
     */
    private var ttsInitContinuation: CancellableContinuation<Boolean>? = null

    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    /**
     * Written from the IO dispatcher in preloadSounds and from the main dispatcher in
     * loadSoundIfNeeded, which is why a concurrent map is used.
     */
    private val loadedSounds = ConcurrentHashMap<Int, Int>() // resId -> soundId
    /**
     * Coroutines waiting for a given sound id to finish loading; the load-complete listener
     * resumes the whole list at once.
     */
    private val soundLoadContinuations = mutableMapOf<Int, MutableList<CancellableContinuation<Boolean>>>()

    private val emojiSoundMapper = EmojiSoundMapper(context)
    private val isPlaying = AtomicBoolean(false)
    private val playerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var playbackJob: Job? = null
    /**
     * Counter bumped by each play call; activePlaybackToken holds the value for the run that
     * currently owns the callbacks.
     */
    private var playbackCallbackToken: Long = 0L
    private var activePlaybackToken: Long = 0L
    /**
     * Ensures onPlaybackStarted fires at most once per run, and lets onPlaybackStopped fire only
     * if the start callback did.
     */
    private var activePlaybackStarted = false
    private var activeOnPlaybackStarted: (() -> Unit)? = null
    private var activeOnPlaybackStopped: (() -> Unit)? = null
    /**
     * Links each queued utterance id to the run that queued it, so onStart can credit the right
     * run.
     */
    private val utterancePlaybackTokens = mutableMapOf<String, Long>()

    /**
     * Initializers run in source order, so utteranceContinuations, declared below, is not yet
     * assigned while this block runs; the listener that uses it is only installed later, in
     * onInit.
     */
    init {
        initTts()
        setupSoundPool()
    }

    // Pending utterance continuations by utterance id
    private val utteranceContinuations = ConcurrentHashMap<String, CancellableContinuation<Unit>>()

    private fun initTts() {
        tts = TextToSpeech(context, this)
    }

    /**
     * Tries French first and falls back to the default locale, still marking TTS ready; only a
     * failed init leaves ttsReady false.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts?.setLanguage(Locale.FRENCH)
            ttsReady = result != TextToSpeech.LANG_MISSING_DATA &&
                       result != TextToSpeech.LANG_NOT_SUPPORTED

            if (!ttsReady) {
                Log.w(TAG, "French TTS not available, falling back to default locale")
                tts?.setLanguage(Locale.getDefault())
                ttsReady = true
            }
            Log.d(TAG, "TTS initialized successfully, French: $ttsReady")
        } else {
            Log.e(TAG, "TTS initialization failed with status: $status")
        }
        // Wakes a playback that is blocked in ensureTtsReady; if no play call is waiting, the slot
        // is null and nothing happens.
        ttsInitContinuation?.resume(ttsReady)
        ttsInitContinuation = null

        // Set up utterance progress listener
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                Log.d(TAG, "TTS onStart: $utteranceId")
                utteranceId?.let { id ->
                    val token = synchronized(this@PelviriaPlayer) { utterancePlaybackTokens[id] } ?: return
                    // Launched on playerScope, so the start callback runs on the main thread.
                    playerScope.launch { notifyPlaybackStarted(token) }
                }
            }

            override fun onDone(utteranceId: String?) {
                Log.d(TAG, "TTS onDone: $utteranceId")
                utteranceId?.let {
                    synchronized(this@PelviriaPlayer) { utterancePlaybackTokens.remove(it) }
                    // Removing before resuming ensures the waiting playTextSegment is resumed only
                    // once.
                    utteranceContinuations.remove(it)?.resume(Unit)
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                Log.e(TAG, "TTS onError: $utteranceId")
                utteranceId?.let {
                    synchronized(this@PelviriaPlayer) { utterancePlaybackTokens.remove(it) }
                    utteranceContinuations.remove(it)?.resume(Unit) // Complete even on error
                }
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                Log.e(TAG, "TTS onError: $utteranceId, code: $errorCode")
                utteranceId?.let {
                    synchronized(this@PelviriaPlayer) { utterancePlaybackTokens.remove(it) }
                    utteranceContinuations.remove(it)?.resume(Unit) // Complete even on error
                }
            }
        })
    }

    private fun setupSoundPool() {
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            Log.d(TAG, "SoundPool onLoadComplete: sampleId=$sampleId, status=$status")
            // Every coroutine waiting on this sample is resumed, with true only when the status is
            // 0.
            val continuations = soundLoadContinuations.remove(sampleId)
            if (continuations != null) {
                for (continuation in continuations) {
                    // Coroutines that were cancelled meanwhile are skipped.
                    if (continuation.isActive) {
                        continuation.resume(status == 0)
                    }
                }
            }
        }
    }

    /**
     * Preload all mapped emoji sounds into SoundPool.
     */
    fun preloadSounds() {
        // Each resource is loaded at most once; the id is cached right away, so loadSoundIfNeeded
        // later returns it without waiting for this load to finish.
        playerScope.launch(Dispatchers.IO) {
            val emojis = emojiSoundMapper.getMappedEmojis()
            for (emoji in emojis) {
                val resId = emojiSoundMapper.getSoundResId(emoji)
                if (resId != null && !loadedSounds.containsKey(resId)) {
                    val soundId = soundPool.load(context, resId, 1)
                    loadedSounds[resId] = soundId
                    Log.d(TAG, "Preloaded sound for $emoji (resId=$resId, soundId=$soundId)")
                }
            }
        }
    }

    /**
     * Play a Pelviria message.
     * Segments the message and plays items sequentially.
     * @param message The raw message to play
     * @param onComplete Callback when playback finishes
     */
    fun play(message: String, onComplete: (() -> Unit)? = null) {
        // Same as the full overload, with no start or stop callbacks.
        play(MessageSegmenter.segment(message), null, null, onComplete)
    }

    /**
     * Play a Pelviria message with full playback lifecycle callbacks.
     *
     * @param message The raw message to play
     * @param onPlaybackStarted Callback when audible playback first starts
     * @param onPlaybackStopped Callback when playback completes, stops, or is cancelled
     * @param onComplete Callback when playback finishes (including after stop)
     */
    fun play(
        message: String,
        onPlaybackStarted: (() -> Unit)? = null,
        onPlaybackStopped: (() -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        play(MessageSegmenter.segment(message), onPlaybackStarted, onPlaybackStopped, onComplete)
    }

    /**
     * Play a list of segments sequentially.
     */
    fun play(
        segments: List<Segment>,
        onPlaybackStarted: (() -> Unit)? = null,
        onPlaybackStopped: (() -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // If a run is in progress it is cancelled first; stop clears the flag, so it is set again
        // for the new run.
        if (isPlaying.getAndSet(true)) {
            // Already playing, stop current and start new
            stop()
            isPlaying.set(true)
        }

        // The new token is registered before the job starts, so the old job's finally block, which
        // runs later, sees a mismatched token and leaves this run's state alone.
        val playbackToken = registerPlaybackCallbacks(onPlaybackStarted, onPlaybackStopped)

        playbackJob = playerScope.launch {
            try {
                ensureTtsReady()

                for (segment in segments) {
                    // Checked between segments; cancellation also interrupts the suspended TTS,
                    // sound and delay calls.
                    if (!isActive) break

                    when (segment) {
                        is TextSegment -> playTextSegment(segment.text, playbackToken)
                        is EmojiSegment -> playEmojiSegment(segment.emoji, playbackToken)
                    }
                }
            } catch (e: CancellationException) {
                Log.d(TAG, "Playback cancelled")
            } catch (e: Exception) {
                Log.e(TAG, "Playback error", e)
            } finally {
                // Only the current run clears the flag. Run 1 (token 1) replaced by run 2 (token
                // 2) reaches this line with 1 != 2 and leaves isPlaying true.
                if (playbackToken == activePlaybackToken) isPlaying.set(false)
                notifyPlaybackStopped(playbackToken)
                // Called for every run, including superseded ones, unlike onPlaybackStopped.
                onComplete?.invoke()
            }
        }
    }

    private suspend fun ensureTtsReady() {
        if (ttsReady) return

        // Wait for TTS initialization with timeout
        val result = withTimeoutOrNull(TTS_INIT_TIMEOUT_MS) {
            // The continuation is stored for onInit to resume; on timeout, withTimeoutOrNull
            // cancels it and returns null.
            suspendCancellableCoroutine<Boolean> { continuation ->
                ttsInitContinuation = continuation
            }
        }
        if (result == null) {
            Log.w(TAG, "TTS init timeout, proceeding anyway")
        }
    }

    private suspend fun playTextSegment(text: String, playbackToken: Long) {
        val trimmedText = text.trim()
        if (trimmedText.isEmpty()) return

        Log.d(TAG, "Playing text: \"$trimmedText\"")

        // The id ties TTS callbacks back to this continuation and to the run's token.
        val utteranceId = "utt_${System.currentTimeMillis()}"

        // Both maps are filled before speak is called, so an early onDone or onStart can find its
        // entries.
        suspendCancellableCoroutine<Unit> { continuation ->
            utteranceContinuations[utteranceId] = continuation
            synchronized(this) {
                utterancePlaybackTokens[utteranceId] = playbackToken
            }

            val params = Bundle().apply {
                putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
            }

            val result = tts?.speak(
                trimmedText,
                TextToSpeech.QUEUE_ADD,
                params,
                utteranceId
            )

            // On a rejected request the entries are cleaned up and the coroutine resumes at once,
            // so the next segment plays.
            if (result == TextToSpeech.ERROR) {
                Log.e(TAG, "TTS speak() returned ERROR")
                synchronized(this) {
                    utterancePlaybackTokens.remove(utteranceId)
                }
                utteranceContinuations.remove(utteranceId)
                continuation.resume(Unit)
            }

            // On stop or a new play call, the entries are dropped and the engine is stopped, which
            // also discards speech still queued with QUEUE_ADD.
            continuation.invokeOnCancellation {
                synchronized(this) {
                    utterancePlaybackTokens.remove(utteranceId)
                }
                utteranceContinuations.remove(utteranceId)
                tts?.stop()
            }
        }
    }

    private suspend fun playEmojiSegment(emoji: String, playbackToken: Long) {
        Log.d(TAG, "Playing emoji sound: $emoji")

        val resId = emojiSoundMapper.getSoundResId(emoji)
        if (resId == null) {
            Log.d(TAG, "No sound mapped for emoji: $emoji")
            // Unmapped emojis still take up a short pause, which keeps the pacing between
            // segments.
            delay(200) // Small pause for unmapped emoji
            return
        }

        // Null means the sound failed to load.
        val soundId = loadSoundIfNeeded(resId)
        if (soundId == null) {
            Log.w(TAG, "Unable to load sound for emoji $emoji")
            delay(200)
            return
        }

        val streamId = soundPool.play(
            /* soundId = */ soundId,
            /* leftVolume = */ 1.0f,
            /* rightVolume = */ 1.0f,
            /* priority = */ 1,
            /* loop = */ 0,
            /* rate = */ 1.0f
        )

        // A stream id of 0 means SoundPool did not play the sound; the start callback is not
        // fired, but the pause still follows.
        if (streamId == 0) {
            Log.w(TAG, "SoundPool.play() returned 0 for emoji $emoji")
        } else {
            notifyPlaybackStarted(playbackToken)
        }

        // Wait for sound to complete (approximate)
        delay(EMOJI_SOUND_DURATION_MS)
    }

    private suspend fun loadSoundIfNeeded(resId: Int): Int? {
        // A cached id is returned even if its load is still in progress.
        loadedSounds[resId]?.let { return it }

        val newSoundId = soundPool.load(context, resId, 1)
        // Cached before the load finishes, so a second request for the same resource reuses this
        // id rather than loading it again.
        loadedSounds[resId] = newSoundId

        val loaded = suspendCancellableCoroutine<Boolean> { continuation ->
            soundLoadContinuations.getOrPut(newSoundId) { mutableListOf() }.add(continuation)
            continuation.invokeOnCancellation {
                // A cancelled waiter removes itself, and the key goes once no waiters remain.
                soundLoadContinuations[newSoundId]?.remove(continuation)
                if (soundLoadContinuations[newSoundId]?.isEmpty() == true) {
                    soundLoadContinuations.remove(newSoundId)
                }
            }
        }

        // Dropping the cache entry means the next request for this resource loads it again.
        if (!loaded) {
            loadedSounds.remove(resId)
            return null
        }

        return newSoundId
    }

    /**
     * Stop all playback immediately.
     */
    fun stop() {
        // The job's finally block still runs, so stop callbacks and onComplete fire after
        // cancellation.
        playbackJob?.cancel()
        tts?.stop()
        isPlaying.set(false)
        // Any pending continuations are dropped without being resumed; cancelling the job has
        // already ended those suspensions.
        utteranceContinuations.clear()
    }

    /**
     * Release all resources.
     */
    fun release() {
        // Playback is stopped before the engines are shut down, and the scope is cancelled last.
        stop()
        tts?.shutdown()
        soundPool.release()
        playerScope.cancel()
    }

    /**
     * Check if currently playing.
     */
    fun isPlaying(): Boolean = isPlaying.get()

    /**
     * Uses the same monitor as the synchronized(this) blocks, so token state changes atomically
     * with respect to them.
     */
    @Synchronized
    private fun registerPlaybackCallbacks(
        onPlaybackStarted: (() -> Unit)?,
        onPlaybackStopped: (() -> Unit)?
    ): Long {
        // The first play gets token 1, the next gets token 2, and so on; only the latest is
        // active.
        playbackCallbackToken += 1
        activePlaybackToken = playbackCallbackToken
        activePlaybackStarted = false
        activeOnPlaybackStarted = onPlaybackStarted
        activeOnPlaybackStopped = onPlaybackStopped
        // Drops utterance ids from earlier runs so their late onStart events cannot mark this run
        // as started.
        utterancePlaybackTokens.clear()
        return activePlaybackToken
    }

    private fun notifyPlaybackStarted(playbackToken: Long) {
        val callback = synchronized(this) {
            // This return leaves notifyPlaybackStarted itself, because synchronized is inline, so
            // a stale or repeated start does nothing.
            if (playbackToken != activePlaybackToken || activePlaybackStarted) {
                return
            }

            activePlaybackStarted = true
            activeOnPlaybackStarted
        }

        // Invoked outside the lock so the caller's code never runs while the monitor is held.
        callback?.invoke()
    }

    private fun notifyPlaybackStopped(playbackToken: Long) {
        val callback = synchronized(this) {
            if (playbackToken != activePlaybackToken) {
                return
            }

            // A run that never became audible, such as one made only of unmapped emojis, fires
            // neither the start nor the stop callback.
            val callbackToInvoke = if (activePlaybackStarted) activeOnPlaybackStopped else null
            activePlaybackStarted = false
            activeOnPlaybackStarted = null
            activeOnPlaybackStopped = null
            utterancePlaybackTokens.clear()
            callbackToInvoke
        }

        callback?.invoke()
    }
}
