/*
 * The hold job that ExclusivePressGesture arms on each down: once the press has lasted 500 ms it
 * becomes a long press, but only where allowsClear lets it clear something. A long press drops
 * any tap counted before it, so it never turns into a double tap.
 */
package com.jalroro.remote

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun exclusivePressHold(memory: PressMemory, allowsClear: Boolean, longPress: State<() -> Unit>) {
    delay(500L)
    if (!allowsClear) return
    memory.longFired = true
    memory.taps = 0
    memory.wait?.cancel()
    memory.wait = null
    longPress.value()
}
