package com.jalroro.remote

/**
 * Decoded view of a battery report from the lamp.
 */
data class BatteryReading(
    val percent: Int? = null,
    val millivolts: Int? = null,
    val charging: Boolean = false,
    val chargeState: Int? = null,   // raw charge-state value
    val fault: Int = 0,
    val valid: Boolean = false,
)
