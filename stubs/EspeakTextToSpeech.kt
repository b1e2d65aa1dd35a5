/*
 * Stand-in for the phone's text-to-speech engine: a Robolectric shadow of TextToSpeech whose
 * synthesizeToFile writes a real WAV with Debian's espeak-ng (Italian voice) before the utterance
 * listener hears onDone, so that a phrase sent to the lamp carries real samples, and whose engine
 * reports itself ready as a bound one does. Everything else stays with Robolectric's own
 * ShadowTextToSpeech. (Speech recognition needs no file of its own:
 * Robolectric's ShadowSpeechRecognizer takes the guesses through triggerOnResults.)
 */
package com.jalroro.remote.stubs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class EspeakTextToSpeech : ShadowTextToSpeech() {
    /** The engine is ready once bound, a moment after it was asked for. */
    @Implementation
    override fun initTts(): Int {
        Handler(Looper.getMainLooper()).post { onInitListener?.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String?): Int {
        val espeak = ProcessBuilder("espeak-ng", "-v", "it", "-w", file.path, text.toString())
            .redirectErrorStream(true).start()
        espeak.inputStream.readBytes()
        if (espeak.waitFor() != 0 || !file.exists()) {
            @Suppress("DEPRECATION")
            utteranceProgressListener?.onError(utteranceId)
            return TextToSpeech.SUCCESS
        }
        utteranceProgressListener?.onDone(utteranceId)
        return TextToSpeech.SUCCESS
    }
}
