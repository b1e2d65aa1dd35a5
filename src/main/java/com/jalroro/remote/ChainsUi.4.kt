/*
 * Renders a sound chooser whose selected number belongs to the caller: picks are only reported
 * through onPick, and the picker redraws when a new current is passed in. The menu's open flag is
 * the only state it keeps itself.
 */
package com.jalroro.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
