/*
 * Plain JUnit tests of the pure helpers beneath the features: encoding and decoding chain packets,
 * the charger notice text, colour and time formatting, voice parsing, and converting WAV bytes
 * into lamp samples. The wav helper builds its input in memory, so each lampSamples case changes a
 * single property of an otherwise valid file.
 */
package com.jalroro.remote

import androidx.compose.ui.graphics.Color
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the jobs: chain packets, the charger's notice, colours and times, voice, lamp audio. */
class ModelsTest {
    @Test
    fun chainBytesClampsAndTruncates() {
        // Every field is out of range except hold. Red 1.4 clamps to 255 (byte -1), green 0.5
        // becomes 128 (byte -128), blue -1 becomes 0, fade 70000 becomes 65535 and sound 300
        // becomes 255. Hold 300 fits and is written low byte first, as 0x2C then 1. Twenty steps
        // are cut to sixteen, each eight bytes long, after a three-byte header whose last byte is
        // the step count.
        val step = ChainStep(red = 1.4f, green = 0.5f, blue = -1f, fadeTenths = 70000, holdTenths = 300, sound = 300)
        val data = chainBytes(ColorChain(name = "c", loop = false, steps = List(20) { step }))
        assertEquals(3 + 16 * 8, data.size)
        assertArrayEquals(byteArrayOf(1, 0, 16), data.copyOf(3))
        assertArrayEquals(byteArrayOf(-1, -128, 0, -1, -1, 0x2C, 1, -1), data.copyOfRange(3, 11))
    }

    @Test
    fun decodeChainStateReadsFlagsAndSurvivesTruncation() {
        assertNull(decodeChainState(byteArrayOf(1, 2, 3)))
        val record = byteArrayOf(-1, 0, 0, 10, 0, 0x2C, 1, 3)
        // Fewer than four bytes give null. Here the four header bytes are followed by one whole
        // eight-byte record and five bytes of a second one, and only the whole record is decoded.
        // Its fade and hold are read low byte first, giving 10 and 300 tenths.
        val state = decodeChainState(byteArrayOf(1, 2, 3, 5) + record + record.copyOf(5))!!
        assertEquals(ChainState(active = true, step = 2, loop = true, steps = state.steps), state)
        assertEquals(1, state.steps.size)
        val s = state.steps[0]
        assertEquals(listOf(1f, 0f, 0f, 10f, 300f, 3f), listOf(s.red, s.green, s.blue, s.fadeTenths.toFloat(), s.holdTenths.toFloat(), s.sound.toFloat()))
        assertEquals(false, decodeChainState(byteArrayOf(0, 0, 2, 0))!!.active)
    }

    @Test
    fun chargerNoticeKeepsItsPriorities() {
        // Safe charging is on and not yet paused in every case. At 95% with no fault and not
        // charging, the pause notice wins. Charging, or an unknown percent, gives the no-fault
        // text. Each fault value tested replaces both, and 0x01 falls back to a generic message
        // that shows the raw value.
        fun notice(fault: Int, percent: Int? = 95, charging: Boolean = false) =
            chargerNotice(fault, safeCharging = true, chargePaused = false, percent = percent, charging = charging, valid = true)
        assertEquals("Ricarica sicura: in pausa intorno al 90%.", notice(0))
        assertEquals("Nessun guasto", notice(0, charging = true))
        assertEquals("Nessun guasto", notice(0, percent = null))
        assertEquals("La tensione della batteria è troppo alta.", notice(0x18))
        assertEquals("Il caricatore si è fermato per temperatura.", notice(0x25))
        assertEquals("La batteria è troppo fredda.", notice(0x45))
        assertEquals("L'uscita boost del caricatore è sovraccarica.", notice(0x41))
        assertEquals("Registro guasti del caricatore, valore 1.", notice(0x01))
    }

    @Test
    fun coloursAndTimesFormat() {
        // Channels are clamped to 0..1 before scaling, so 0.5 gives 80, 1.3 gives FF and -0.2
        // gives 00. Palette ids map to their palette colour, "#RRGGBB" is parsed, and bad hex
        // digits or a missing # give gray. Tenths of a second: 15 gives "1,5 s", 20 gives "2 s",
        // and 725 (72.5 s) gives "1 min 12 s", with the half second dropped.
        assertEquals("#80FF00", rgbHex(0.5f, 1.3f, -0.2f))
        assertEquals(lampPalette.first { it.id == "ciano" }.color, commandColor("ciano"))
        assertEquals(Color(1f, 128 / 255f, 0f), commandColor("#FF8000"))
        assertEquals(Color.Gray, commandColor("#FF80ZZ"))
        assertEquals(Color.Gray, commandColor("FF8000"))
        assertEquals(listOf("1,5 s", "2 s", "1 min 12 s"), listOf(15, 20, 725).map(::tenthsText))
    }

    @Test
    fun voiceLastWordWinsAndCatenaDecides() {
        // The colour said last wins, even after spegni. A later guess is used when an earlier one
        // holds no command. Any mention of catena makes it a chain command, whatever colour
        // follows. No command at all gives null.
        fun light(vararg guesses: String) = (parseVoice(guesses.toList()) as VoiceAction.Light).command
        assertEquals("rosso", light("Avanti, no, rosso!"))
        assertEquals("verde", light("spegni il verde"))
        assertEquals("giallo", light("boh", "Attenzione"))
        assertEquals(VoiceAction.Off, parseVoice(listOf("spegniti")))
        assertEquals(VoiceAction.StopChain, parseVoice(listOf("Ferma la catena rossa")))
        assertEquals(VoiceAction.StartChain, parseVoice(listOf("catena verde")))
        assertNull(parseVoice(listOf("ciao", "!!")))
    }

    private fun wav(rate: Int, channels: Int, bits: Int, frames: List<Int>, extra: ByteArray = ByteArray(0)): ByteArray {
        // Always writes 16-bit samples of two bytes each, whatever bits says, so a file can
        // declare 8 bits over 16-bit data. In stereo, the second channel gets the negated value.
        // The RIFF size is left at 0, and extra is placed between the fmt and data chunks.
        val data = ByteBuffer.allocate(frames.size * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        frames.forEach { v -> repeat(channels) { c -> data.putShort((if (c == 0) v else -v).toShort()) } }
        val fmt = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(bits.toShort())
        val head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray())
        val dataHead = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("data".toByteArray()).putInt(data.capacity())
        return head.array() + fmt.array() + extra + dataHead.array() + data.array()
    }

    @Test
    fun lampSamplesWalksChunksTrimsCapsAndRejects() {
        // 400 silent samples, then 800 of a ±10000 square tone, then 400 more silent. At 8000 Hz
        // the output keeps the tone plus 160 samples (20 ms) of silence on each side, 1120 in all;
        // a cap of 500 cuts the output to 500. A stereo file whose channels cancel, a file
        // declaring 8 bits, and 60 bytes of zeros are all rejected.
        val tone = List(400) { 0 } + List(800) { if (it % 2 == 0) 10000 else -10000 } + List(400) { 0 }
        // An odd-sized LIST chunk and its pad byte stand before the data.
        val list = byteArrayOf(0x4C, 0x49, 0x53, 0x54, 3, 0, 0, 0, 1, 2, 3, 0)
        val samples = lampSamples(wav(8000, 1, 16, tone, list), 4000)!!
        assertEquals(800 + 2 * 160, samples.size)
        assertEquals(0.toByte(), samples.first())
        assertEquals(121, samples.maxOf { it.toInt() })
        assertEquals(500, lampSamples(wav(8000, 1, 16, tone), 500)!!.size)
        assertNull(lampSamples(wav(8000, 2, 16, tone), 4000)) // opposite channels mix to silence
        assertNull(lampSamples(wav(8000, 1, 8, tone), 4000))
        assertNull(lampSamples(ByteArray(60), 4000))
    }
}
