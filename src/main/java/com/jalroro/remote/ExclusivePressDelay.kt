/*
 * Runs singleTap after 280 ms unless cancelled first. It resets the tap count and clears its own
 * job handle in the shared PressMemory.
 */
package com.jalroro.remote

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal class ExclusivePressDelay(
    private val memory: PressMemory,
    private val singleTap: State<() -> Unit>
) {
    suspend operator fun invoke() {
        // Waits for a possible second tap before treating the press as a single tap.
        delay(280L)
        memory.taps = 0
        memory.wait = null
        singleTap.value()
    }
}
