/*
 * Compose UI for the lamp controls, all driven by a shared LampSession. VoiceButton starts
 * listening, first asking for the microphone permission when the session reports it is missing.
 * LampSection lists one row per available lamp feature, and each row switches the session to a
 * numbered config page that PageHeader can head.
 */
package com.jalroro.remote

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlin.math.roundToInt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.runtime.LaunchedEffect
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * The voice command trigger. It asks for the microphone when it isn't granted yet
 * and otherwise listens.
 */
@Composable
fun VoiceButton(session: LampSession, modifier: Modifier = Modifier) {
    // The launcher is registered during composition and only launched from the click; a grant
    // starts listening, while a denial posts a status message instead.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) session.listen() else session.noteStatus("Consenti il microfono per i comandi vocali")
    }
    // Permission is checked on every tap, so the request is launched only while recordPermission()
    // returns false.
    TextButton(
        onClick = {
            if (session.recordPermission()) session.listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
        },
        modifier = modifier,
    ) {
        // Icon and label both follow session.listening, showing Stop while listening and Mic
        // otherwise.
        Icon(if (session.listening) Icons.Outlined.Stop else Icons.Outlined.Mic, null, tint = ink)
        Spacer(Modifier.width(6.dp))
        Text(if (session.listening) "Ascolto…" else "Parla", color = ink)
    }
}

/**
 * The Lamp section. It groups the two lamp features — the colour chain and the
 * sound — as tappable rows that push to their own pages.
 */
@Composable
fun LampSection(session: LampSession) {
    // With neither feature available, the heading and card are skipped entirely.
    if (!session.chainsAvailable && !session.audioAvailable) return
    Text("Lampada", color = quiet, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
    FormCard {
        if (session.chainsAvailable) {
            NavRow("Catena di colori") { session.setConfigPage(1) }
        }
        // The divider appears only when both rows are shown, so a single row has no stray
        // separator.
        if (session.chainsAvailable && session.audioAvailable) {
            HorizontalDivider(Modifier.padding(start = 16.dp))
        }
        if (session.audioAvailable) {
            // The sounds row opens page 2 and then refreshes audio; the chain row opens page 1
            // without a refresh.
            NavRow("Suoni") {
                session.setConfigPage(2)
                // Refresh the audio state as the page opens.
                session.refreshAudio()
            }
        }
    }
}

/** A tappable row that opens a sub-page (label + a chevron). */
@Composable
private fun NavRow(label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label the spare width, pushing the chevron to the right edge.
        Text(label, modifier = Modifier.weight(1f), color = ink)
        Text("›", color = quiet, fontSize = 20.sp)
    }
}

/** The sub-page header: a back button beside the centred page title. */
@Composable
private fun PageHeader(label: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack, content = {
            Icon(Icons.Outlined.ArrowBack, "Indietro", tint = ink)
        })
        // These two equal-weight spacers split the free width around the title.
        Spacer(Modifier.weight(1f))
        Text(label, color = ink, fontSize = 17.sp)
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(96.dp)) // balances the back slot so the title stays centred
    }
}

/*
 * Renders an editor for one step of a lamp chain: its colour, its transition and pause times, and
 * its arrival sound, plus buttons to move the step up or down or to delete it. The step is
 * never changed in place. Each edit builds a copy of the step and passes it to the caller, which
 * stores the result.
 */
/**
 * The only local state is whether the colour menu is open. Passing null for onMoveUp or
 * onMoveDown disables that button, while delete is always enabled.
 */
@Composable
private fun StepEditor(
    session: LampSession, index: Int, step: ChainStep,
    onChanged: (ChainStep) -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    onDelete: () -> Unit,
) {
    // Opened by tapping the colour disc, and closed either by dismissing the menu or by picking a
    // colour.
    var showPicker by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(index.toString(), color = quiet, modifier = Modifier.width(20.dp))
            Box {
                Box(
                    modifier = Modifier.size(36.dp).clickable { showPicker = true },
                    contentAlignment = Alignment.Center,
                ) {
                    ColorDisc(step.color, true, false, 30.dp, contentDescription = "Colore del passo")
                }
                // The menu sits inside the same Box as the disc, so it is anchored to the disc.
                DropdownMenu(expanded = showPicker, onDismissRequest = { showPicker = false }) {
                    Row(modifier = Modifier.padding(horizontal = 8.dp)) {
                        PALETTE.forEach { c ->
                            Box(modifier = Modifier.size(32.dp).padding(3.dp)) {
                                // Picking a colour sends the updated step and closes the menu in
                                // one click.
                                ColorDisc(c, size = 24.dp, modifier = Modifier.clickable { onChanged(step.copy(red = c.red, green = c.green, blue = c.blue)); showPicker = false }, contentDescription = "Colore")
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // Because the button is disabled when onMoveUp is null, the safe call only guards the
            // lambda.
            IconButton(onClick = { onMoveUp?.invoke() }, enabled = onMoveUp != null) { Text("▴", color = Color(0xFF8AB4F8), fontWeight = FontWeight.Bold) }
            IconButton(onClick = { onMoveDown?.invoke() }, enabled = onMoveDown != null) { Text("▾", color = Color(0xFF8AB4F8), fontWeight = FontWeight.Bold) }
            IconButton(onClick = onDelete) { Text("🗑", fontSize = 16.sp, color = danger) }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field edits tenths of a second, and the value is stored in tenths too, so 15
            // stays 15.
            SecondsField("Transizione s", step.fadeTenths, Modifier.weight(1f)) { onChanged(step.copy(fadeTenths = it)) }
            // The pause is stored the same way, in tenths.
            SecondsField("Pausa s", step.holdTenths, Modifier.weight(1f)) { onChanged(step.copy(holdTenths = it)) }
        }
        SoundPicker(session, step.sound, "Suono all'arrivo") { onChanged(step.copy(sound = it)) }
    }
}

/*
 * Provides Compose helpers for editing chain steps: small functions read or write a boolean state
 * and report copies of a ChainStep with one of fadeTenths, holdTenths or sound replaced. A seconds text field shows a
 * value held in tenths through secondsText and reports typed decimal seconds back as tenths
 * through onChange.
 */
private fun stepEditorFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setStepEditorFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The step is never changed in place; the caller receives a new copy and decides whether to store
 * it.
 */
private fun updateStepFade(onChange: (ChainStep) -> Unit, step: ChainStep, value: Int) { onChange(step.copy(fadeTenths = value)) }

private fun updateStepHold(onChange: (ChainStep) -> Unit, step: ChainStep, value: Int) { onChange(step.copy(holdTenths = value)) }

private fun updateStepSound(onChange: (ChainStep) -> Unit, step: ChainStep, value: Int) { onChange(step.copy(sound = value)) }

/** Campo dei secondi con decimali (0–6553,5 s): salva decimi, accetta virgola o punto. */
@Composable
private fun SecondsField(
    label: String,
    tenths: Int,
    modifier: Modifier,
    onChange: (Int) -> Unit,
) {
    // Remembered without a key, so the field keeps what the user typed even when the caller later
    // passes a different tenths value.
    var text by remember { mutableStateOf(secondsText(tenths)) }
    // Text that does not parse, or parses as negative, still shows but is not reported. Otherwise
    // "12,34" becomes 123.4, rounds to 123, and "7000" clamps to 65535.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            typed.replace(',', '.').toDoubleOrNull()?.let { d ->
                if (d >= 0.0) onChange((d * 10).roundToInt().coerceIn(0, chainTenthsLimit))
            }
        },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/** Scrive i decimi come secondi con la virgola decimale, senza ",0". */
private fun secondsText(tenths: Int): String {
    // With 125 tenths, decimal is 5 and whole is 12, giving "12,5"; 120 gives "12".
    val decimal = tenths % 10
    val whole = tenths / 10
    return if (decimal == 0) "$whole" else "$whole,$decimal"
}

/*
 * Renders a sound chooser whose selected number belongs to the caller: picks are only reported
 * through onPick, and the picker redraws when a new current is passed in. The menu's open flag is
 * the only state it keeps itself.
 */
/** Sound picker: a label that opens a dropdown of sounds, plus a button that plays the current one. */
@Composable
private fun SoundPicker(
    session: LampSession,
    current: Int,
    label: String,
    onPick: (Int) -> Unit,
) {
    // Remembered for this call site, so the menu stays open across recompositions until it is
    // dismissed or an item is picked.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight gives the label column all the width the play button leaves, and the Box anchors
        // the dropdown under it.
        Box(Modifier.weight(1f)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { open = true }
                    .padding(vertical = 6.dp)
            ) {
                Text(label, fontSize = 12.sp, color = quiet)
                Text(session.soundLabel(current), color = ink)
            }
            // Tapping outside only closes the menu and never calls onPick.
            DropdownMenu(open, { open = false }) {
                // Each item reports its number rather than its label, and it closes the menu
                // before calling onPick.
                session.soundChoices.forEach { sound ->
                    DropdownMenuItem(
                        text = { Text(sound.label) },
                        onClick = {
                            open = false
                            onPick(sound.number)
                        },
                    )
                }
            }
        }
        // Sound 0 means no sound, so there is nothing to play
        IconButton(onClick = { session.playSound(current) }, enabled = session.audioAvailable && current != 0) {
            // The string is the icon's content description, read by accessibility services.
            Icon(Icons.Filled.PlayArrow, "اختبر الصوت")
        }
    }
}

/*
 * Builds the lamp's sound settings page from a LampSession. It reads the session's volume,
 * per-color sounds, phrases, voice mask and clip-transfer fields on each composition. Every user
 * action goes back through a session method instead of changing local state. Most controls that
 * talk to the lamp stay disabled until session.ready is true. The voice-message controls also
 * check session.voicePartition and whether a clip transfer is running (session.clipSlot).
 */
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
                repeat(voiceSlotCount) { slot ->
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
                            onClick = { session.playSound(firstVoiceSound + slot) },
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

/*
 * Renders an editable list of a lamp's colour-chain steps, with loop and play controls, all driven
 * by a LampSession. Every edit builds a new ColorChain with copy and passes it to
 * session.updateChain, so the list on screen is never changed in place. Each composition reads
 * session.chain, session.ready and session.chainState. A polling effect calls refreshChain while
 * the session is ready, which keeps the progress line current. Replacing a single step goes
 * through changeChainStep, which uses the same copy-then-update path.
 */
// The chain page screen, which lists the steps of a colour chain and offers the
// controls to edit, loop and play it, and a helper that replaces one step.
@Composable
fun ChainPage(session: LampSession) {
    val chain = session.chain
    val ready = session.ready
    // Refresh the chain state once a second while the lamp is ready.
    LaunchedEffect(ready) {
        // The loop tests session.ready live, not the captured value, so polling ends as soon as
        // the session stops being ready. Because the effect is keyed on ready, it is relaunched
        // when ready changes.
        while (session.ready) {
            session.refreshChain()
            delay(1000)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header callback only sets session.configPage to 0.
        PageHeader("Catena di colori") { session.configPage = 0 }
        FormCard {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                chain.steps.forEachIndexed { i, s ->
                    if (i > 0) HorizontalDivider()
                    // Each editor gets a 1-based number and a replace callback. Its move-up and
                    // move-down callbacks swap the step with a neighbour, and they are null at the
                    // ends of the list. The trailing lambda deletes index i. With three steps,
                    // index 0 has no move-up and index 2 has no move-down.
                    StepEditor(
                        session,
                        i + 1,
                        s,
                        { st -> changeChainStep(session, chain, i, st) },
                        if (i > 0) {
                            { session.updateChain(chain.copy(steps = chain.steps.toMutableList().also { l -> Collections.swap(l, i, i - 1) })) }
                        } else {
                            null
                        },
                        if (i < chain.steps.size - 1) {
                            { session.updateChain(chain.copy(steps = chain.steps.toMutableList().also { l -> Collections.swap(l, i, i + 1) })) }
                        } else {
                            null
                        },
                    ) { session.updateChain(chain.copy(steps = chain.steps.filterIndexed { j, _ -> j != i })) }
                }
                // The list is capped at 16 steps. A new step copies the last one with a fresh
                // random UUID, so ids stay distinct. An empty chain starts from
                // stepFromCommand("bianco").
                if (chain.steps.size < chainStepLimit) {
                    TextButton(onClick = {
                        val s = chain.steps.lastOrNull()
                            ?.copy(id = UUID.randomUUID().toString())
                            ?: stepFromCommand("bianco")
                        session.updateChain(chain.copy(steps = chain.steps + s))
                    }) { Text("Aggiungi colore") }
                }
            }
        }
        FormCard {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Ripeti", Modifier.weight(1f))
                // The switch only flips chain.loop and keeps the steps as they are.
                Switch(
                    checked = chain.loop,
                    onCheckedChange = { session.updateChain(chain.copy(loop = it)) },
                )
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // Playing requires both readiness and chain.playable, while stopping needs only
            // readiness.
            TextButton(
                onClick = { session.playChain() },
                enabled = session.ready && chain.playable,
            ) { Text("Avvia catena") }
            TextButton(
                onClick = { session.stopChain() },
                enabled = session.ready,
            ) { Text("Ferma catena") }
        }
        val cs = session.chainState
        // The reported step is clamped into the step range and then made 1-based. For example,
        // step 5 of 3 steps shows "3 di 3". When nothing is playing, the line shows the length of
        // one cycle from totalTenths.
        val status = if (cs != null && cs.active && cs.steps.isNotEmpty()) {
            "In corso: colore ${cs.step.coerceIn(0, cs.steps.size - 1) + 1} di ${cs.steps.size}"
        } else {
            "Un giro dura ${tenthsText(chain.totalTenths)}."
        }
        Text(status, color = quiet, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        // The warning appears only for a non-empty looping chain whose total time is zero.
        if (chain.loop && chain.totalTenths == 0 && chain.steps.isNotEmpty()) {
            Text(
                "Con Ripeti serve almeno un tempo diverso da zero.",
                color = danger,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        Text(
            "Ogni passo sfuma dal colore di prima al suo nel tempo di transizione, resta acceso per la pausa e suona il suo suono quando arriva. Fino a 16 passi. Un comando di colore o il riposo fermano la catena. A voce: \u201cavvia catena\u201d, \u201cferma catena\u201d.",
            color = quiet,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}

/**
 * Index i must lie within steps, or the list assignment throws IndexOutOfBoundsException. The edit
 * is applied to the chain captured when the callback was created.
 */
private fun changeChainStep(session: LampSession, chain: ColorChain, i: Int, step: ChainStep) {
    session.updateChain(
        chain.copy(steps = chain.steps.toMutableList().also { list -> list[i] = step }))
}

/*
 * Copies seconds-field text into Compose state unchanged and unparsed.
 */
// Stores the text typed into a seconds field in its state.
private fun assignSecondsFieldValue(state: MutableState<String>, value: String) {
    // Writing value triggers recomposition of composables reading this state.
    state.value = value
}
