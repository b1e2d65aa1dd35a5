/*
 * Converts a synthesized WAV into the signed 8-bit stream the lamp plays. It walks the RIFF
 * chunks, averages channels and buckets, then scales and fades the result.
 */
package com.jalroro.remote

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt

const val lampSampleRate = 8000

/**
 * Decode a 16-bit PCM WAV into signed 8-bit lamp samples at [lampSampleRate]: channels are
 * mixed down, quiet edges below 2% of the peak are trimmed (keeping 20 ms of padding), the
 * audio is resampled to at most [maxBytes] samples, normalized and faded in and out.
 * Returns null when the input cannot be used.
 */
fun lampSamples(wav: ByteArray, maxBytes: Int): ByteArray? {
    val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    // 44 bytes is the smallest canonical WAV header. Anything shorter, or not starting with RIFF,
    // is rejected.
    if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") return null
    // Chunks start after the 12-byte RIFF header and form type. Each chunk is a four-character id
    // followed by a little-endian size.
    var offset = 12
    var dataStart = -1
    var dataLength = 0
    var channels = 1
    var sampleRate = 0
    var bits = 0
    while (offset + 8 <= wav.size) {
        val id = String(wav, offset, 4, Charsets.US_ASCII)
        val size = buffer.getInt(offset + 4)
        when (id) {
            "fmt " -> {
                // In fmt, the 8-byte chunk header comes before the format tag. So channels sit at
                // +10, the sample rate at +12 and bits per sample at +22.
                channels = buffer.getShort(offset + 10).toInt()
                sampleRate = buffer.getInt(offset + 12)
                bits = buffer.getShort(offset + 22).toInt()
            }
            "data" -> {
                dataStart = offset + 8
                // A non-positive size means the data runs to the end of the file.
                dataLength = if (size > 0) minOf(size, wav.size - dataStart) else wav.size - dataStart
                break
            }
        }
        // Odd-sized chunks carry one pad byte, so the walk advances to the next even offset.
        offset += 8 + size + (size and 1)
    }
    if (dataStart < 0 || bits != 16 || sampleRate <= 0 || channels <= 0) return null
    // This counts frames, not bytes: each frame holds one 16-bit sample per channel, and a
    // trailing partial frame is dropped.
    val total = dataLength / (2 * channels)
    val values = FloatArray(total) { index ->
        var sum = 0f
        for (channel in 0 until channels) {
            sum += buffer.getShort(dataStart + (index * channels + channel) * 2) / 32768.0f
        }
        sum / channels
    }
    val peak = values.maxOfOrNull { abs(it) } ?: return null
    if (peak <= 0f) return null
    val threshold = peak * 0.02f
    val first = values.indexOfFirst { abs(it) > threshold }.coerceAtLeast(0)
    val last = values.indexOfLast { abs(it) > threshold }.coerceAtLeast(first)
    // sampleRate / 50 is 20 ms of frames, for example 441 at 22050 Hz.
    val padding = sampleRate / 50
    val trimmedFirst = (first - padding).coerceAtLeast(0)
    val trimmedLast = (last + padding).coerceAtMost(total - 1)
    val step = sampleRate.toDouble() / lampSampleRate
    // At 22050 Hz the step is 2.75625, so a 1 s trimmed span yields 8000 output samples.
    val resampleEnd = ((trimmedLast - trimmedFirst + 1) / step).toInt()
    // maxBytes truncates rather than compresses: with maxBytes 4000, that 1 s span keeps only its
    // first half second.
    val length = minOf(resampleEnd, maxBytes)
    if (length <= 0) return null
    // Average each output bucket rather than picking one frame, which low-passes the signal
    // before it is decimated.
    val downsampled = FloatArray(length) { index ->
        val begin = trimmedFirst + (index * step).toInt()
        val finish = (trimmedFirst + ((index + 1) * step).toInt()).coerceAtMost(trimmedLast + 1)
        var sum = 0f
        // Each bucket reads at least one frame, and the divisor is floored at 1 to match.
        for (i in begin until maxOf(finish, begin + 1)) sum += values[i]
        sum / (finish - begin).coerceAtLeast(1)
    }
    // This scales the loudest output sample to 0.95. The 1e-4 floor prevents division by zero.
    val gain = 0.95f / downsampled.maxOf { abs(it) }.coerceAtLeast(1e-4f)
    // The fade is a quarter of the output, capped at 80 samples (10 ms at 8000 Hz). With 200
    // samples the fade is 50, and the first and last samples reach zero.
    val fade = minOf(length / 4, 80)
    return ByteArray(length) { index ->
        var value = downsampled[index] * gain
        if (index < fade) value *= index.toFloat() / fade
        if (index >= length - fade) value *= (length - 1 - index).toFloat() / fade
        (value * 127f).roundToInt().coerceIn(-127, 127).toByte()
    }
}
