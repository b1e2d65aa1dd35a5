/*
 * Turns each pointer press into one of a long press, a double tap or a single tap, with state
 * shared across presses kept in PressMemory. A down arms a hold job on coroutineScope. On release
 * that job is cancelled, and the tap count decides whether doubleTap runs at once or an
 * ExclusivePressDelay job waits to run singleTap.
 */
package com.jalroro.remote

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExclusivePressGesture(
    private val memory: PressMemory,
    private val coroutineScope: CoroutineScope,
    private val doubleTap: State<() -> Unit>,
    private val allowsClear: Boolean,
    private val longPress: State<() -> Unit>,
    private val singleTap: State<() -> Unit>
) {
    // AwaitPointerEventScope restricts suspension, so this runs with it as the receiver.
    suspend operator fun AwaitPointerEventScope.invoke() {
        awaitFirstDown(requireUnconsumed = false)
        // The armed flag stops a second down during a press from restarting the hold job and
        // resetting longFired.
        if (!memory.armed) {
            memory.armed = true
            memory.longFired = false
            memory.hold?.cancel()
            memory.hold = coroutineScope.launch {
                exclusivePressHold(memory, allowsClear, longPress)
            }
        }
        val release = waitForUpOrCancellation()
        memory.hold?.cancel()
        memory.hold = null
        val didLongPress = memory.longFired
        memory.armed = false
        // A press that ended as a long press, or whose pointer was cancelled rather than lifted,
        // adds no tap.
        if (didLongPress || release == null) {
            return
        }
        memory.taps += 1
        // Example: a first release sets taps to 1 and starts the delay job. A second release
        // before that job runs makes taps 2, cancels the job and calls doubleTap, so singleTap
        // never runs.
        if (memory.taps >= 2) {
            memory.wait?.cancel()
            memory.wait = null
            memory.taps = 0
            doubleTap.value()
        } else {
            memory.wait?.cancel()
            memory.wait = coroutineScope.launch {
                ExclusivePressDelay(memory, singleTap).invoke()
            }
        }
    }
}
