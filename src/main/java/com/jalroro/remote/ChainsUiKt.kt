/*
 * Renders an editable list of a lamp's colour-chain steps, with loop and play controls, all driven
 * by a LampSession. Every edit builds a new ColorChain with copy and passes it to
 * session.updateChain, so the list on screen is never changed in place. Each composition reads
 * session.chain, session.ready and session.chainState. A polling effect calls refreshChain while
 * the session is ready, which keeps the progress line current. Replacing a single step goes
 * through changeChainStep, which uses the same copy-then-update path.
 */
package com.jalroro.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.delay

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
                if (chain.steps.size < 16) {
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
