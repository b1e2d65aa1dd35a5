/*
 * Holds one step as separate red, green and blue floats, with an id that defaults to a fresh
 * random UUID string.
 */
package com.jalroro.remote

import androidx.compose.ui.graphics.Color
import java.util.UUID

/**
 * One step in a chain: a color, a fade into it, a hold on it, and an
 * optional sound. Times are in tenths of a second.
 */
data class ChainStep(
    val id: String = UUID.randomUUID().toString(),
    val red: Float,
    val green: Float,
    val blue: Float,
    val fadeTenths: Int = 10,
    val holdTenths: Int = 30,
    val sound: Int = 0,
) {
    /**
     * Built anew on each read rather than stored, so it always follows the channel fields.
     */
    val color: Color get() = Color(red, green, blue)
}
