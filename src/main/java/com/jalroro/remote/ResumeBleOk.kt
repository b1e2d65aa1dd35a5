/*
 * Hands a connection result back to a suspended caller. The isActive guard stops a second result
 * from resuming a continuation that has already completed.
 */
package com.jalroro.remote

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resume the waiting continuation with the result, if it is still active. */
internal fun resumeBleOk(cont: CancellableContinuation<Boolean>, connected: Boolean) {
    if (cont.isActive) cont.resume(connected)
}
