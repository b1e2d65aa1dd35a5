/*
 * Runs one SpeechRecognizer session at a time and passes its guesses to onResult. start closes any
 * earlier session, creates a recognizer (on-device when possible) and arms a six-second deadline.
 * Results and errors both go through finish, and only stop destroys the recognizer and reports
 * listening off.
 */
package com.jalroro.remote

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

// Un ascolto per volta e con un tetto di tempo: il microfono non
// resta mai aperto più del necessario.
class VoiceListener(
    private val context: Context,
    private val onResult: (List<String>) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var deadline: Runnable? = null

    // onListening(acceso) avvisa l'interfaccia quando parte l'ascolto
    // e quando si chiude.
    var onListening: (Boolean) -> Unit = {}

    /**
     * isOnDeviceRecognitionAvailable exists only from API 31 (S), hence the version guard before
     * calling it.
     */
    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(context) ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context))

    fun start() {
        stop()
        // Se c'è, si preferisce il riconoscimento sul telefono.
        recognizer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        ) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } else {
            SpeechRecognizer.createSpeechRecognizer(context)
        }
        recognizer!!.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // A missing bundle or result list becomes an empty list, the same as an error.
                finish(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
            }
            override fun onError(error: Int) = finish(emptyList())
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Up to five alternative transcriptions come back, so onResult can receive several guesses
        // for one utterance.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT")
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        onListening(true)
        recognizer!!.startListening(intent)
        // The deadline only calls stopListening, so the session still ends through onResults or
        // onError, and therefore through finish.
        deadline = Runnable { recognizer?.stopListening() }
        main.postDelayed(deadline!!, 6000)
    }

    private fun finish(guesses: List<String>) {
        // Stopping first clears the deadline and the indicator, so onResult may call start again
        // without the new session being torn down.
        stop()
        onResult(guesses)
    }

    // Idempotente: spegne l'indicatore una volta sola per ascolto,
    // qualunque sia la via da cui si passa.
    fun stop() {
        // Removing the pending deadline keeps an old Runnable from calling stopListening on a
        // later session's recognizer, which it reads through the field.
        deadline?.let(main::removeCallbacks)
        deadline = null
        recognizer?.destroy()
        if (recognizer != null) onListening(false)
        recognizer = null
    }
}
