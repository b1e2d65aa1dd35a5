package com.jalroro.remote

/**
 * What the lamp is believed to be running: whether a chain is active,
 * the current step index, whether it loops, and the steps in play.
 */
data class ChainState(
    val active: Boolean,
    val step: Int,
    val loop: Boolean,
    val steps: List<ChainStep>,
)
