/*
 * Stand-in for the phone's text-to-speech engine: a Robolectric shadow of TextToSpeech whose
 * synthesizeToFile writes a real WAV with Debian's espeak-ng (Italian voice) before the utterance
 * listener hears onDone, so that a phrase sent to the lamp carries real samples. Everything else
 * stays with Robolectric's own ShadowTextToSpeech. (Speech recognition needs no file of its own:
 * Robolectric's ShadowSpeechRecognizer takes the guesses through triggerOnResults.)
 */
package com.jalroro.remote.stubs

import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class EspeakTextToSpeech : ShadowTextToSpeech() {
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
