/*
 * Each palette entry keeps its float components and derives both a Compose color and its rgbHex
 * command string on demand.
 */
package com.jalroro.remote

import androidx.compose.ui.graphics.Color
import java.util.UUID

/** One color in a slot's palette: a stable id and its RGB components. */
data class SlotColor(val id: String = UUID.randomUUID().toString(), val red: Float, val green: Float, val blue: Float) {
    val color: Color get() = Color(red, green, blue)
    val command: String get() = rgbHex(red, green, blue)
}
