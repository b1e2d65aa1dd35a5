/*
 * Describes one named lamp color and derives its Compose color and command string.
 */
package com.jalroro.remote

import androidx.compose.ui.graphics.Color

// ---- Colori -----------------------------------------------------------------

data class PaletteColor(
    val id: String,
    val name: String,
    val red: Float,
    val green: Float,
    val blue: Float,
) {
    val color: Color
        get() = Color(red, green, blue)

    /**
     * Only the three preset ids are sent as plain names, and every other entry sends "#RRGGBB".
     */
    val command: String
        get() = when (id) {
            "rosso", "giallo", "verde" -> id
            else -> rgbHex(red, green, blue)
        }
}
