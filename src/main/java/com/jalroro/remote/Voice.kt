/*
 * Maps recognizer guesses to a VoiceAction. plain flattens each phrase into lowercase words, which
 * are checked for the chain keyword and then matched word by word against voiceWords, keeping the
 * last hit.
 */
package com.jalroro.remote

import java.text.Normalizer
import java.util.Locale

// Parole riconosciute e luce a cui portano: in una frase vince l'ultima
// parola riconosciuta, così in "avanti, no, rosso" vince rosso.
//
// Il parsing cerca parole singole: "accendi il rosso" contiene "rosso"
// e resta valido.
private val voiceWords: Map<String, String> = buildMap {
    for (w in listOf("rosso", "stop", "fermo", "ferma", "alt")) put(w, "rosso")
    for (w in listOf("giallo", "attenzione", "aspetta")) put(w, "giallo")
    for (w in listOf("verde", "avanti", "vai", "via", "libero")) put(w, "verde")
    for (w in listOf("spento", "spegni", "spegniti", "spegnere")) put(w, "spento")
}

const val voiceHelp = "Non ho capito: di' rosso, giallo, verde o spento"

// Le varianti del riconoscitore si provano in ordine: vince la prima
// che dà un'azione.
fun parseVoice(guesses: List<String>): VoiceAction? = guesses.firstNotNullOfOrNull(::parseSentence)

private fun parseSentence(raw: String): VoiceAction? {
    // An empty or all-punctuation phrase yields no words, so the function returns null.
    val words = plain(raw).split(' ').filter { it.isNotEmpty() }

    // “catena” vale dovunque nella frase; con ferma, stop, spegni o
    // basta la catena si ferma, altrimenti parte.
    if ("catena" in words) {
        // "Ferma la catena" yields StopChain, while "catena" alone yields StartChain; once catena
        // appears, no light word is looked at.
        return if (words.any { it == "ferma" || it == "stop" || it == "spegni" || it == "basta" })
            VoiceAction.StopChain
        else VoiceAction.StartChain
    }

    // Scanning the reversed list makes the last known word win, so "spegni il verde" returns the
    // green light, not Off.
    val hit = words.asReversed().firstNotNullOfOrNull { voiceWords[it] } ?: return null
    if (hit == "spento") return VoiceAction.Off
    // Every value in voiceWords other than spento must match an id here, because first throws when
    // nothing matches.
    val light = semaphoreLights.first { it.id == hit }
    return VoiceAction.Light(light.command, light.name, null)
}

// “Accendi il rosso!” diventa “accendi il rosso”: via maiuscole, accenti
// e punteggiatura.
private fun plain(text: String): String =
    Normalizer.normalize(text.lowercase(Locale.ITALIAN), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
