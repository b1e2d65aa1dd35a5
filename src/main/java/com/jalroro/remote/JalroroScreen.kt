/*
 * The main screen and the pieces every page shares: the text colours, FormCard and ColorDisc.
 * Page 0 is the remote itself; session.configPage 1 and 2 show ChainPage and SoundsPage.
 */
package com.jalroro.remote

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Text colours shared by the pages: ink for main text, quiet for secondary text and for empty or
 * off discs, and danger for the out-of-range status and a charger fault.
 */
val ink = Color(0xFFE8EAED)
val quiet = Color(0xFF9AA0A6)
val danger = Color(0xFFF28B82)
/**
 * The screen background and the fill of every FormCard, kept private so other pages get them only
 * through JalroroScreen and FormCard.
 */
private val pageColor = Color(0xFF202124)
private val cardColor = Color(0xFF2D2E31)

/** The lampPalette colours, as the step editor offers them. */
val PALETTE: List<Color> = lampPalette.map { it.color }

/** A card holding a column. */
@Composable
fun FormCard(content: @Composable ColumnScope.() -> Unit) {
    // Full width, so cards line up whatever they hold; the inner Column adds no padding, so each
    // caller pads its own rows.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardColor)) {
        Column(Modifier.fillMaxWidth(), content = content)
    }
}

/** A light as the widget draws it: filled when lit, two rings while blinking, else an outline. */
@Composable
fun ColorDisc(
    color: Color,
    filled: Boolean = true,
    blinking: Boolean = false,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // The semantics node is added only when a description is given. Discs without one stay hidden
    // from accessibility and from tests that find discs by description, such as disc("Spento").
    val described = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription }
    Canvas(described.size(size)) {
        // minDimension keeps the disc round on a canvas that is not square; at the default 44.dp
        // the radius is 22.dp.
        val radius = this.size.minDimension / 2
        when {
            // Blinking is drawn only for a lit light. A ring of stroke 0.22 r is centred at 0.89
            // r, so its outer edge lands on the full radius, and it surrounds a solid core of 0.38
            // r.
            filled && blinking -> {
                drawCircle(color, radius * 0.89f, style = Stroke(radius * 0.22f))
                drawCircle(color, radius * 0.38f)
            }
            // A lit disc fills the whole radius. The outline below pulls its 2.dp stroke in by
            // 1.dp, so the line's outer edge also ends at the radius and is not clipped.
            filled -> drawCircle(color, radius)
            else -> drawCircle(color, radius - 1.dp.toPx(), style = Stroke(2.dp.toPx()))
        }
    }
}

/**
 * Chooses the page from session.configPage on each recomposition; any value other than 1 or 2, 0
 * included, falls back to the remote. The dark Material scheme colours the stock controls, while
 * the page and card colours come from the private values above.
 */
@Composable
fun JalroroScreen(session: LampSession) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize(), color = pageColor) {
            // safeDrawingPadding keeps every page clear of the system bars and cutouts.
            Column(Modifier.safeDrawingPadding()) {
                when (session.configPage) {
                    1 -> ChainPage(session)
                    2 -> SoundsPage(session)
                    else -> RemotePage(session)
                }
            }
        }
    }
}

/** Tap, double tap and (where allowsClear) long press, told apart by ExclusivePressGesture. */
@Composable
private fun Modifier.exclusivePress(allowsClear: Boolean, onLongPress: () -> Unit, onDoubleTap: () -> Unit, onTap: () -> Unit): Modifier {
    // PressMemory is remembered, so the tap count, the pending wait job and the long-press flag
    // survive recompositions of the disc.
    val memory = remember { PressMemory() }
    // A new gesture is built on every recomposition, but each callback is passed as a State from
    // rememberUpdatedState. The gesture already running in pointerInput therefore reads the latest
    // lambdas.
    val gesture = ExclusivePressGesture(
        memory, rememberCoroutineScope(), rememberUpdatedState(onDoubleTap), allowsClear,
        rememberUpdatedState(onLongPress), rememberUpdatedState(onTap),
    )
    // Keyed on allowsClear: when a slot fills or empties, the pointer block restarts with a
    // gesture that carries the new flag. Other changes keep the running block, which still sees
    // fresh callbacks through the states and the shared memory.
    return pointerInput(allowsClear) { awaitEachGesture { with(gesture) { invoke() } } }
}

/**
 * Keyed on Unit, so the pointer block starts once and keeps the onRelease lambda of the first
 * composition for the life of the element.
 */
private fun Modifier.releaseTap(onRelease: () -> Unit) =
    pointerInput(Unit) { awaitEachGesture { with(ReleaseTapGesture(onRelease)) { invoke() } } }

@Composable
private fun RemotePage(session: LampSession) {
    // Asks for every permission in blePermissions at once. The session starts only when each one
    // was granted; otherwise the status asks again. An empty result also counts as granted,
    // because all over no values is true.
    val blePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) session.start() else session.noteStatus("Consenti il Bluetooth")
    }
    // The whole remote scrolls as one column, which is why the tests scroll each node into view
    // before acting on it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(session.lampName.ifEmpty { "JalroRo" }, color = ink, fontSize = 22.sp)
        // The status turns red only while the session reports the lamp out of range.
        Text(session.status, color = if (session.outOfRange) danger else quiet)
        // This button is shown only while hasBlePermission returns false.
        if (!session.hasBlePermission()) {
            TextButton(onClick = { blePermission.launch(session.blePermissions) }) { Text("Consenti il Bluetooth") }
        }
        FormCard {
            Row(
                Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The semaphore lights use the larger 48.dp discs. The off control beside them
                // uses releaseTap instead of exclusivePress, so it has no double tap or long
                // press.
                semaphoreLights.forEach { LightDisc(session, it, 48.dp) }
                // The label is stacked over an outline disc; the disc's own description is what
                // lets disc("Spento") find this control.
                Box(Modifier.releaseTap { session.off() }, contentAlignment = Alignment.Center) {
                    ColorDisc(quiet, false, false, 48.dp, contentDescription = "Spento")
                    Text("Spento", color = quiet, fontSize = 10.sp)
                }
            }
            // The full palette follows in rows of up to eight 24.dp discs; 20 colours, for
            // example, would give rows of 8, 8 and 4.
            lampPalette.chunked(8).forEach { row ->
                Row(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { LightDisc(session, it, 24.dp) }
                }
            }
        }
        FormCard {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row {
                    Text("Luminosità", Modifier.weight(1f), color = ink)
                    Text("${session.lightLevel}%", color = quiet)
                }
                // Each drag step is rounded to a whole percent and passed to changeLightLevel;
                // commitLightLevel runs once, when the drag ends.
                Slider(
                    value = session.lightLevel.toFloat(),
                    onValueChange = { session.changeLightLevel(it.roundToInt()) },
                    valueRange = 0f..100f,
                    onValueChangeFinished = { session.commitLightLevel() },
                )
            }
        }
        Text("I miei colori", color = quiet, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
        FormCard {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One disc per stored slot, shown to the user as index i + 1. An empty slot is an
                // outline in the quiet colour. Long press works only on a filled slot, where it
                // clears it. Double tap lights a filled slot's command blinking and does nothing
                // on an empty one. A plain tap goes to tapSlot; the tests show this stores the
                // lamp colour into an empty slot and lights a filled one.
                session.slots.forEachIndexed { i, slot ->
                    ColorDisc(
                        slot?.color ?: quiet, slot != null, false, 26.dp,
                        Modifier.exclusivePress(
                            slot != null, { session.clearSlot(i) },
                            { slot?.let { session.light(it.command, true) } }, { session.tapSlot(i) },
                        ),
                        if (slot == null) "Colore libero ${i + 1}" else "Colore ${i + 1}",
                    )
                }
            }
        }
        VoiceButton(session)
        WifiCard(session)
        PowerCard(session)
        LampSection(session)
    }
}

/** One palette light: tap lights it, double tap blinks it. Drawn lit as the lamp is. */
@Composable
private fun LightDisc(session: LampSession, light: PaletteColor, size: Dp) {
    session.lampToken // redraw on every saveLamp
    // A palette disc counts as lit only when the stored lamp is on and its colour command equals
    // this light's; blinking is drawn only when the disc is lit. Long press is off here, double
    // tap sends the command blinking and a tap sends it steady.
    val lit = session.store.lampOn && session.store.lampColor == light.command
    ColorDisc(
        light.color, lit, lit && session.store.lampBlink, size,
        Modifier.exclusivePress(false, {}, { session.light(light.command, true) }, { session.light(light.command, false) }),
        light.name,
    )
}

@Composable
private fun WifiCard(session: LampSession) {
    // The chosen network and the password live only in this composition. They are remembered
    // across recompositions but never written to the session or the store.
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Text("Wi‑Fi della lampada", color = quiet, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
    FormCard {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // An empty session.network means the lamp's network has not been read yet.
            Text(session.network.ifEmpty { "Rete non letta" }, color = ink)
            // Disabled while a scan runs, so a second scan cannot be started in the middle of one.
            TextButton(onClick = { session.scanNetworks() }, enabled = !session.scanningNetworks) {
                Text(if (session.scanningNetworks) "Cerco…" else "Cerca reti")
            }
            // Tapping a row only picks its name for saving, and the picked row is drawn in ink.
            // The signal strength is shown as reported, in dBm.
            session.networks.forEach { n ->
                Row(Modifier.fillMaxWidth().clickable { ssid = n.ssid }.padding(vertical = 6.dp)) {
                    Text(n.ssid, Modifier.weight(1f), color = if (n.ssid == ssid) ink else quiet)
                    Text("${n.rssi} dBm", color = quiet)
                }
            }
            if (ssid.isNotEmpty()) Text("Rete scelta: $ssid", color = ink)
            // The typed text is masked on screen and leaves this composition only through the save
            // button.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                // Saving needs a ready link and a chosen network, although the password may be
                // empty; forgetting needs only a ready link.
                TextButton(onClick = { session.saveNetwork(ssid, password) }, enabled = session.ready && ssid.isNotEmpty()) { Text("Salva rete") }
                TextButton(onClick = { session.forgetNetwork() }, enabled = session.ready) { Text("Dimentica rete") }
            }
        }
    }
}

/** Battery, safe charging, identity, the offered firmware and the rest command. */
@Composable
private fun PowerCard(session: LampSession) {
    // Read once per composition, so the text and the fault colour below use the same snapshot.
    val battery = session.battery
    FormCard {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Without a valid reading only a notice shows. Otherwise volts come from millivolts in
            // the Italian locale, so 4110 mV shows as "4,11 V", and a missing millivolt value
            // shows as 0,00 V. The charging suffix is added only while charging.
            Text(
                if (!battery.valid) "Batteria: nessuna lettura" else "Batteria ${battery.percent}% · " +
                    String.format(Locale.ITALIAN, "%.2f V", (battery.millivolts ?: 0) / 1000.0) +
                    if (battery.charging) " · in carica" else "",
                color = ink,
            )
            // Any nonzero fault code turns the charger text red; the wording itself comes from
            // session.chargerText.
            Text(session.chargerText, color = if (battery.fault != 0) danger else quiet, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ricarica sicura", Modifier.weight(1f), color = ink)
                // Shows session.safeCharging and passes each flip to setSafe; it cannot be toggled
                // while the link is not ready.
                Switch(checked = session.safeCharging, onCheckedChange = { session.setSafe(it) }, enabled = session.ready)
            }
            TextButton(onClick = { session.readPower() }, enabled = session.ready) { Text("Aggiorna batteria") }
            Text("Seriale: ${session.serial}", color = quiet)
            Text("Firmware: ${session.firmwareVersion}", color = quiet)
            // The offered version and its approve button appear only while firmwareOffer is
            // non-null.
            session.firmwareOffer?.let { version ->
                Text("Disponibile la versione $version", color = ink)
                TextButton(onClick = { session.approveFirmware() }, enabled = session.ready) { Text("Approva aggiornamento") }
            }
            TextButton(onClick = { session.rest() }, enabled = session.ready) { Text("Metti a riposo") }
        }
    }
}
