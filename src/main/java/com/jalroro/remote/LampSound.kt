package com.jalroro.remote

/**
 * A lamp sound: player number and display label.
 */
data class LampSound(val number: Int, val label: String)
