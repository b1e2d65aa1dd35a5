/*
 * Describes a named, optionally looping list of steps and derives its total time and whether it
 * can play.
 */
package com.jalroro.remote

import java.util.UUID

/** A named sequence of steps. */
data class ColorChain(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val loop: Boolean = true,
    val steps: List<ChainStep> = emptyList(),
) {
    /**
     * Example: steps of 10+30 and 5+0 give 45.
     */
    val totalTenths: Int get() = steps.sumOf { it.fadeTenths + it.holdTenths }
    /**
     * False for an empty chain, and for a looping chain whose total time is zero.
     */
    val playable: Boolean get() = steps.isNotEmpty() && (!loop || totalTenths != 0)
}
