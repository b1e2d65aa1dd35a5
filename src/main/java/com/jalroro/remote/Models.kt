/*
 * Holds the remote's shared color, sound and chain data and the conversions between them. Palette
 * entries or "#RRGGBB" strings become Compose colors through commandColor and become chain steps
 * through stepFromCommand. chainBytes packs a color chain into a little-endian byte layout, while
 * decodeChainState reads a state packet that has its own four-byte header. chargerNotice and
 * tenthsText turn raw numbers into Italian display text.
 */
package com.jalroro.remote

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

// ---- Colori -----------------------------------------------------------------

private fun rgbChannel(value: Float) =
    (value.coerceIn(0f, 1f) * 255).roundToInt().coerceIn(0, 255)

/**
 * Each channel is clamped to 0..1 and scaled to 0..255 with rounding, so 0.5 gives 128 and the
 * digits "80", and 1.3 saturates to "FF".
 */
fun rgbHex(red: Float, green: Float, blue: Float): String =
    "#" + "%02X%02X%02X".format(rgbChannel(red), rgbChannel(green), rgbChannel(blue))

val semaphoreLights = listOf(
    PaletteColor("rosso", "Rosso", 0.92f, 0.22f, 0.18f),
    PaletteColor("giallo", "Giallo", 0.96f, 0.72f, 0.12f),
    PaletteColor("verde", "Verde", 0.18f, 0.72f, 0.34f),
)

val lampPalette = listOf(
    PaletteColor("rosso", "Rosso", 0.92f, 0.22f, 0.18f),
    PaletteColor("arancio", "Arancio", 0.98f, 0.45f, 0.08f),
    PaletteColor("ambra", "Ambra", 0.98f, 0.62f, 0.12f),
    PaletteColor("giallo", "Giallo", 0.96f, 0.72f, 0.12f),
    PaletteColor("lime", "Lime", 0.62f, 0.86f, 0.16f),
    PaletteColor("verde", "Verde", 0.18f, 0.72f, 0.34f),
    PaletteColor("menta", "Menta", 0.20f, 0.82f, 0.62f),
    PaletteColor("ciano", "Ciano", 0.10f, 0.78f, 0.86f),
    PaletteColor("azzurro", "Azzurro", 0.25f, 0.58f, 0.98f),
    PaletteColor("blu", "Blu", 0.16f, 0.32f, 0.90f),
    PaletteColor("indaco", "Indaco", 0.28f, 0.18f, 0.62f),
    PaletteColor("viola", "Viola", 0.52f, 0.20f, 0.82f),
    PaletteColor("magenta", "Magenta", 0.90f, 0.12f, 0.52f),
    PaletteColor("rosa", "Rosa", 0.98f, 0.45f, 0.62f),
    PaletteColor("bianco-caldo", "Bianco caldo", 1.00f, 0.78f, 0.48f),
    PaletteColor("bianco", "Bianco", 1.00f, 1.00f, 1.00f),
)

const val colorSlotCount = 8

// ---- Suoni ------------------------------------------------------------------

val builtInSounds = listOf(
    LampSound(0, "Nessuno"),
    LampSound(1, "Bip"),
    LampSound(2, "Doppio bip"),
    LampSound(3, "Din-don"),
    LampSound(4, "Allarme"),
    LampSound(5, "Melodia"),
)

/** Primo id dei suoni vocali. */
const val firstVoiceSound = 16
const val voiceSlotCount = 5

val soundStates = listOf(
    "rosso" to "Rosso",
    "giallo" to "Giallo",
    "verde" to "Verde",
    "spento" to "Spento",
    "altro" to "Altri colori",
)

// ---- Catene -----------------------------------------------------------------

const val chainStepLimit = 16
const val chainTenthsLimit = 65535

/**
 * Only the color comes from the command, and fade, hold and sound keep whatever defaults ChainStep
 * declares.
 */
fun stepFromCommand(command: String): ChainStep {
    val color = commandColor(command)
    return ChainStep(red = color.red, green = color.green, blue = color.blue)
}

fun commandColor(command: String): Color {
    // A palette match by command or id wins. For the preset entries both are the plain name, and
    // for the others the command is their hex string.
    val fromPalette = lampPalette.find { it.command == command || it.id == command }?.color
    if (fromPalette != null) {
        return fromPalette
    }
    // Other text is accepted only as "#" plus six hex digits. For example, "#FF8000" gives red
    // 1.0, green 128/255 ≈ 0.50 and blue 0, and anything unparsable falls back to gray.
    if (command.length == 7 && command.startsWith("#")) {
        val value = command.substring(1).toIntOrNull(16) ?: return Color.Gray
        return Color(
            red = (value shr 16 and 0xFF) / 255f,
            green = (value shr 8 and 0xFF) / 255f,
            blue = (value and 0xFF) / 255f,
        )
    }
    return Color.Gray
}

/** Decimi di secondo in forma leggibile, come "1,5 s" o "2 min 5 s". */
fun tenthsText(tenths: Int): String {
    val seconds = tenths / 10
    val decimal = tenths % 10
    val body = when {
        // From 60 seconds on, the tenth is dropped: 725 tenths gives "1 min 12 s", while 15 gives
        // "1,5 s" and 20 gives "2 s".
        seconds >= 60 -> "${seconds / 60} min ${seconds % 60}"
        decimal != 0 -> "$seconds,$decimal"
        else -> "$seconds"
    }
    return "$body s"
}

// ---- Caricatore sicuro ------------------------------------------------------

/**
 * Frase sul caricatore: descrive il guasto indicato da [fault] oppure, senza
 * guasti, segnala la pausa della ricarica sicura intorno al 90%.
 */
fun chargerNotice(
    fault: Int,
    safeCharging: Boolean,
    chargePaused: Boolean,
    percent: Int?,
    charging: Boolean,
    valid: Boolean,
): String {
    // Without fault bits, the pause message appears only when safe charging is on, the reading is
    // valid, the percent is at least 90 and neither chargePaused nor charging is set. A null
    // percent yields "Nessun guasto".
    if (fault == 0) {
        return if (safeCharging && !chargePaused && valid && percent != null && percent >= 90 && !charging) {
            "Ricarica sicura: in pausa intorno al 90%."
        } else {
            "Nessun guasto"
        }
    }
    // The checks run in priority order and only the first match is reported, so 0x18 sets bit 3
    // and a 1 in bits 4-5 yet returns the voltage message.
    if (fault and 0x08 != 0) {
        return "La tensione della batteria è troppo alta."
    }
    when ((fault shr 4) and 0x03) {
        1 -> return "L'ingresso di alimentazione non è valido."
        2 -> return "Il caricatore si è fermato per temperatura."
        3 -> return "Il timer di sicurezza della carica è scaduto."
    }
    // Low-three-bit values other than 2, 3, 5 and 6 fall through to bits 6 and 7, then to the raw
    // value in decimal.
    return when (fault and 0x07) {
        2 -> "La batteria è tiepida."
        3 -> "La batteria è fresca."
        5 -> "La batteria è troppo fredda."
        6 -> "La batteria è troppo calda."
        else -> when {
            fault and 0x40 != 0 -> "L'uscita boost del caricatore è sovraccarica."
            fault and 0x80 != 0 -> "Il timer di controllo del caricatore è scaduto."
            else -> "Registro guasti del caricatore, valore $fault."
        }
    }
}

/**
 * This uses the same clamping as rgbChannel but stores a signed byte, so 200 becomes -56, and
 * unsignedByte masks with 0xFF to read it back as 200.
 */
internal fun channelByte(value: Float) =
    (value.coerceIn(0f, 1f) * 255).roundToInt().coerceIn(0, 255).toByte()

internal fun unsignedByte(data: ByteArray, index: Int) =
    data[index].toInt() and 0xFF

/** Codifica la catena: intestazione di 3 byte e 8 byte per passo. */
fun chainBytes(chain: ColorChain): ByteArray {
    // Steps beyond chainStepLimit are dropped, keeping the count byte at most 16.
    val steps = chain.steps.take(chainStepLimit)
    val data = ByteArray(3 + steps.size * 8)
    data[0] = 1
    data[1] = if (chain.loop) 1 else 0
    data[2] = steps.size.toByte()
    for ((index, step) in steps.withIndex()) {
        val base = 3 + index * 8
        data[base] = channelByte(step.red)
        data[base + 1] = channelByte(step.green)
        data[base + 2] = channelByte(step.blue)
        // Durations are clamped to the unsigned 16-bit range and written low byte first, so 300
        // tenths becomes 0x2C then 0x01.
        val fade = step.fadeTenths.coerceIn(0, chainTenthsLimit)
        val hold = step.holdTenths.coerceIn(0, chainTenthsLimit)
        data[base + 3] = (fade and 0xFF).toByte()
        data[base + 4] = (fade shr 8).toByte()
        data[base + 5] = (hold and 0xFF).toByte()
        data[base + 6] = (hold shr 8).toByte()
        data[base + 7] = step.sound.coerceIn(0, 255).toByte()
    }
    return data
}

/** Decodifica lo stato della catena. Restituisce null se il pacchetto è troppo corto. */
fun decodeChainState(data: ByteArray): ChainState? {
    if (data.size < 4) {
        return null
    }
    // Byte 3's count is capped by the whole 8-byte records after the 4-byte header, so a truncated
    // packet yields fewer steps instead of an out-of-bounds read.
    val count = unsignedByte(data, 3).coerceAtMost((data.size - 4) / 8)
    val steps = (0 until count).map { index ->
        val base = 4 + index * 8
        ChainStep(
            red = unsignedByte(data, base) / 255f,
            green = unsignedByte(data, base + 1) / 255f,
            blue = unsignedByte(data, base + 2) / 255f,
            fadeTenths = unsignedByte(data, base + 3) or (unsignedByte(data, base + 4) shl 8),
            holdTenths = unsignedByte(data, base + 5) or (unsignedByte(data, base + 6) shl 8),
            sound = unsignedByte(data, base + 7),
        )
    }
    // Byte 1 becomes step separately from the decoded steps, and only bit 0 of byte 2 sets
    // active.
    return ChainState(
        loop = unsignedByte(data, 0) != 0,
        step = unsignedByte(data, 1),
        active = unsignedByte(data, 2) and 1 != 0,
        steps = steps,
    )
}

val defaultPhrases = listOf("Stop", "Attenzione", "Avanti", "", "")
