/*
 * Wraps Android's text-to-speech engine for two uses: speaking a phrase aloud on the phone, and
 * synthesizing it to a cached WAV file that lampSamples converts into lamp audio. Both paths first
 * await engine(), which builds the engine once and reuses it while ready is set. render suspends
 * until the utterance listener or an immediate failure code settles the outcome, and only then
 * reads the file. close releases the engine, so the next call builds a fresh one.
 */
package com.jalroro.remote

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Renders one spoken phrase in the on-device Italian voice and hands back lamp audio. */
class PhraseSynth(private val context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false

    /**
     * Suspends until the init callback reports. On failure it shuts the new engine down, resumes
     * with null and leaves tts unset, so the next call tries again.
     */
    private suspend fun engine(): TextToSpeech? {
        val current = tts
        if (current != null && ready) return current
        return suspendCancellableCoroutine { cont ->
            var created: TextToSpeech? = null
            // The callback reads created because the lambda cannot refer directly to the object
            // being constructed with it.
            created = TextToSpeech(context) { status ->
                val engine = created
                if (status == TextToSpeech.SUCCESS && engine != null) {
                    engine.language = Locale.ITALIAN
                    tts = engine
                    ready = true
                    // The isActive check avoids resuming a continuation that was already
                    // cancelled.
                    if (cont.isActive) cont.resume(engine)
                } else {
                    engine?.shutdown()
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /** Say the phrase on the phone itself. */
    suspend fun preview(text: String) {
        val engine = engine() ?: return
        // QUEUE_FLUSH drops anything still playing or queued in favor of this phrase.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "preview")
    }

    /** Render the phrase and post-process it into lamp audio; null when the engine or the synthesis fails. */
    suspend fun render(text: String, maxBytes: Int): ByteArray? {
        val engine = engine() ?: return null
        val file = File(context.cacheDir, "phrase.wav")
        // Clears the previous phrase's output before this synthesis writes to the same path.
        file.delete()
        // A per-call id lets the listener ignore callbacks for other utterances, such as a
        // preview.
        val id = "phrase-${System.nanoTime()}"
        val done = suspendCancellableCoroutine<Boolean> { cont ->
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    if (utteranceId == id && cont.isActive) cont.resume(false)
                }

                override fun onDone(utteranceId: String?) {
                    if (utteranceId == id && cont.isActive) cont.resume(true)
                }

                // A flush (such as a preview) stops this synthesis before it is done.
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    if (utteranceId == id && cont.isActive) cont.resume(false)
                }
            })
            val result = engine.synthesizeToFile(text, Bundle(), file, id)
            // A rejected request resumes with false at once instead of waiting for the listener.
            if (result != TextToSpeech.SUCCESS && cont.isActive) cont.resume(false)
        }
        if (!done) return null
        // Decoding runs on the Default dispatcher, and any exception while reading or converting
        // becomes null.
        return withContext(Dispatchers.Default) { runCatching { lampSamples(file.readBytes(), maxBytes) }.getOrNull() }
    }

    fun close() {
        tts?.shutdown()
        tts = null
        ready = false
    }
}
