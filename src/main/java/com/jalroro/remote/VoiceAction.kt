/*
 * Closed set of commands: one light with its command and name, all off, blinking on or off, and
 * chain start or stop.
 */
package com.jalroro.remote

// Quello che l'utente vuole, tradotto dal parser a partire da una frase.
sealed class VoiceAction {

    data class Light(val command: String, val name: String, val blink: Boolean?) : VoiceAction()

    object Off : VoiceAction()

    data class Blink(val on: Boolean) : VoiceAction()

    object StartChain : VoiceAction()

    object StopChain : VoiceAction()
}
