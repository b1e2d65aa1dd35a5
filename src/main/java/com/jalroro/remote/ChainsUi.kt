/*
 * Compose UI for the lamp controls, all driven by a shared LampSession. VoiceButton starts
 * listening, first asking for the microphone permission when the session reports it is missing.
 * LampSection lists one row per available lamp feature, and each row switches the session to a
 * numbered config page that PageHeader can head.
 */
package com.jalroro.remote

import android.Manifest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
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

/**
 * The voice command trigger. It asks for the microphone when it isn't granted yet
 * and otherwise listens.
 */
@Composable
fun VoiceButton(session: LampSession, modifier: Modifier = Modifier) {
    // The launcher is registered during composition and only launched from the click; a grant
    // starts listening, while a denial posts a status message instead.
    val permission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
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
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label the spare width, pushing the chevron to the right edge.
        Text(label, modifier = Modifier.weight(1f), color = ink)
        Text("›", color = quiet, fontSize = 20.sp)
    }
}

/** The sub-page header: a back button beside the centred page title. */
@Composable
private fun PageHeader(label: String, onBack: () -> Unit) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        TextButton(onClick = onBack, content = {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Outlined.ArrowBack, "Indietro", tint = ink)
        })
        // These two equal-weight spacers split the free width around the title.
        Spacer(Modifier.weight(1f))
        Text(label, color = ink, fontSize = 17.sp)
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(96.dp)) // balances the back slot so the title stays centred
    }
}
