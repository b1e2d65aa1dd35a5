/*
 * Builds the lamp's sound settings page from a LampSession. It reads the session's volume,
 * per-color sounds, phrases, voice mask and clip-transfer fields on each composition. Every user
 * action goes back through a session method instead of changing local state. Most controls that
 * talk to the lamp stay disabled until session.ready is true. The voice-message controls also
 * check session.voicePartition and whether a clip transfer is running (session.clipSlot).
 */
package com.jalroro.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Sound settings screen: the volume slider, the state sounds, the built-in sounds
// and the voice messages.
@Composable
fun SoundsPage(session: LampSession) {
    // Scroll comes before padding in the modifier chain, so the 16dp inset scrolls together with
    // the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back action only sets session.configPage to 0, and that field decides which page is
        // shown.
        PageHeader("Suoni") { session.configPage = 0 }

        //  Volume 
        FormCard {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Volume", Modifier.weight(1f), color = ink)
                    // The label and the slider round the same value, so 0.4 shows "Muto" and 4.6
                    // shows "5%".
                    Text(
                        if (session.volume.roundToInt() == 0) "Muto" else "${session.volume.roundToInt()}%",
                        color = quiet,
                    )
                }
                // With 19 steps over 0..100 the slider has 21 stops, 5 units apart. changeVolume
                // runs on every drag movement, and commitVolume runs once when the drag ends.
                Slider(
                    value = session.volume,
                    onValueChange = { session.changeVolume(it) },
                    enabled = session.ready,
                    valueRange = 0f..100f,
                    steps = 19,
                    onValueChangeFinished = { session.commitVolume() },
                )
            }
        }

        //  Quando la lampada diventa…   una riga per colore 
        Text(
            "Quando la lampada diventa",
            modifier = Modifier.padding(start = 12.dp, top = 8.dp),
            color = quiet,
            fontSize = 13.sp,
        )
        FormCard {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // The first element of each soundStates pair is ignored. The index alone links a
                // row to session.stateSounds, so both lists must keep the same order. If
                // stateSounds is shorter, the missing entries show as sound 0. The "Altri colori"
                // label is changed to a singular form to follow the "Quando la lampada diventa"
                // heading.
                soundStates.forEachIndexed { idx, (_, label) ->
                    if (idx > 0) HorizontalDivider()
                    SoundPicker(
                        session,
                        session.stateSounds.getOrElse(idx) { 0 },
                        if (label == "Altri colori") "Altro colore" else label,
                        { session.setStateSound(idx, it) },
                    )
                }
            }
        }

        //  Built-in sounds, and the five phrase slots 
        Text(
            "Suoni della lampada",
            modifier = Modifier.padding(start = 12.dp, top = 8.dp),
            color = quiet,
            fontSize = 13.sp,
        )
        FormCard {
            // Sounds numbered 0 get no row. The index i counts only the sounds that remain, so the
            // divider is skipped only above the first visible row.
            val builtIn = builtInSounds.filter { it.number != 0 }
            builtIn.forEachIndexed { i, sound ->
                if (i > 0) HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(sound.label, Modifier.weight(1f), color = ink)
                    TextButton(
                        onClick = { session.playSound(sound.number) },
                        enabled = session.ready,
                    ) { Text("Riproduci") }
                }
            }
        }

        Text(
            "Messaggi vocali",
            modifier = Modifier.padding(start = 12.dp, top = 8.dp),
            color = quiet,
            fontSize = 13.sp,
        )
        FormCard {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // There are always five slots, whatever the length of session.phrases. For
                // example, a voiceMask of 0b00101 marks slots 0 and 2 as present on the lamp.
                repeat(5) { slot ->
                    if (slot > 0) HorizontalDivider()
                    // Bit `slot` of the voice mask tells whether the lamp already holds that phrase.
                    val inPartition = (session.voiceMask and (1 shl slot)) != 0
                    val phrase = session.phrases.getOrElse(slot) { "" }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The field shows session.phrases, so typed text appears only if
                        // changePhrase stores it there.
                        OutlinedTextField(
                            value = phrase,
                            onValueChange = { session.changePhrase(slot, it) },
                            label = { Text("Messaggio vocale ${slot + 1}  ( pronunciabile)") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // Preview depends only on non-blank text, not on session.ready.
                        IconButton(
                            onClick = { session.previewPhrase(slot) },
                            enabled = phrase.isNotBlank(),
                        ) { Icon(Icons.Filled.PlayArrow, "Ascolta") }
                    }
                    // While a clip is transferring, sending and deleting stay disabled.
                    Row(verticalAlignment = Alignment.Top) {
                        // A transfer on any slot disables Invia on all five slots, because
                        // clipSlot holds a single slot.
                        TextButton(
                            onClick = { session.sendPhrase(slot) },
                            enabled = session.ready && session.voicePartition
                                && session.clipSlot == null && phrase.isNotBlank(),
                        ) { Text("Invia") }
                        // Stored phrases are played as lamp sound numbers 16 to 20: slot 0 plays
                        // 16 and slot 4 plays 20. This uses the same playSound call as the
                        // built-in list.
                        TextButton(
                            onClick = { session.playSound(16 + slot) },
                            enabled = session.ready && inPartition,
                        ) { Text("Riproduci") }
                        TextButton(
                            onClick = { session.deletePhrase(slot) },
                            enabled = session.ready && inPartition && session.clipSlot == null,
                        ) {
                            // A slot with no stored phrase has a disabled button labeled "Non
                            // presente", so the label explains why the button does nothing.
                            Text(if (inPartition) "Cancella" else "Non presente")
                        }
                        // Only the row of the slot being transferred shows the percentage.
                        // clipProgress is read as a fraction, so 0.37 shows "37%".
                        if (session.clipSlot == slot) {
                            Spacer(Modifier.weight(1f))
                            Text(
                                "${(session.clipProgress * 100).roundToInt()}%",
                                Modifier.align(Alignment.CenterVertically),
                                color = quiet,
                            )
                        }
                    }
                    // The bar under the same row shows the same clipProgress fraction that the
                    // percentage uses.
                    if (session.clipSlot == slot) {
                        LinearProgressIndicator(
                            progress = { session.clipProgress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
        // A clip note appears under the voice card only while session.clipNote is not null.
        session.clipNote?.let {
            Text(it, Modifier.padding(start = 12.dp), color = quiet, fontSize = 13.sp)
        }
        // Without a voice partition, Invia stays disabled for every slot. Built-in playback and
        // the per-color pickers keep working.
        if (!session.voicePartition) {
            Text(
                "Questa scheda è stata aggiornata via Wi‑Fi e non ha lo spazio per i "
                    + "messaggi vocali: va aggiornata una volta via USB. I suoni "
                    + "funzionano lo stesso.",
                Modifier.padding(start = 12.dp), color = quiet, fontSize = 13.sp,
            )
        } else {
            // session.voiceMaxMs is given in milliseconds and is divided by 1000 to show seconds
            // in the text.
            Text(
                "Il telefono legge la frase con la sua sintesi vocale e la manda alla " +
                    "lampada, al massimo ${session.voiceMaxMs / 1000} secondi. Poi " +
                    "sceglila in “Quando la lampada diventa”, per esempio “Avanti” per " +
                    "il verde.",
                Modifier.padding(start = 12.dp), color = quiet, fontSize = 13.sp,
            )
        }
    }
}
