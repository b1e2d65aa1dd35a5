/*
 * Renders an editor for one step of a lamp chain: its colour, its transition and pause times, and
 * its arrival sound, plus buttons to delete the step or insert one before or after it. The step is
 * never changed in place. Each edit builds a copy of the step and passes it to the caller, which
 * stores the result.
 */
package com.jalroro.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The only local state is whether the colour menu is open. Passing null for onDelete or
 * onInsertBefore disables that button, while insert-after is always enabled.
 */
@Composable
private fun StepEditor(
    session: LampSession, index: Int, step: ChainStep,
    onChanged: (ChainStep) -> Unit,
    onDelete: (() -> Unit)?,
    onInsertBefore: (() -> Unit)?,
    onInsertAfter: () -> Unit,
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
                                ColorDisc(c, size = 24.dp, modifier = Modifier.clickable { onChanged(step.copy(color = c)); showPicker = false }, contentDescription = "Colore")
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // Because the button is disabled when onDelete is null, the safe call only guards the
            // lambda.
            IconButton(onClick = { onDelete?.invoke() }, enabled = onDelete != null) { Text("🗑", fontSize = 16.sp, color = danger) }
            IconButton(onClick = { onInsertBefore?.invoke() }, enabled = onInsertBefore != null) { Text("+▴", color = Color(0xFF8AB4F8), fontWeight = FontWeight.Bold) }
            IconButton(onClick = onInsertAfter) { Text("+▾", color = Color(0xFF8AB4F8), fontWeight = FontWeight.Bold) }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field edits tenths of a second, and the value is stored in milliseconds, so 15
            // becomes 1500 ms.
            SecondsField("Transizione s", step.fadeTenths, Modifier.weight(1f)) { onChanged(step.copy(fadeMs = it * 100)) }
            // The pause uses the same conversion, so 3 tenths becomes 300 ms.
            SecondsField("Pausa s", step.holdTenths, Modifier.weight(1f)) { onChanged(step.copy(holdMs = it * 100)) }
        }
        SoundPicker(session, step.sound, "Suono all'arrivo") { onChanged(step.copy(sound = it)) }
    }
}
