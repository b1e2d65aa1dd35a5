/*
 * Calls onRelease once for each press that ends with the pointer lifted; a cancelled press calls
 * nothing.
 */
package com.jalroro.remote

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class ReleaseTapGesture(
    private val onRelease: () -> Unit
) {
    // AwaitPointerEventScope restricts suspension, so this runs with it as the receiver.
    suspend operator fun AwaitPointerEventScope.invoke() {
        // By default this waits for an unconsumed down, so presses already consumed elsewhere are
        // ignored.
        awaitFirstDown()
        if (waitForUpOrCancellation() != null) {
            onRelease()
        }
    }
}
