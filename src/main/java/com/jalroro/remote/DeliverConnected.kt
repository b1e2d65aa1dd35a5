/*
 * Sets the session's readiness, range flag and status text together so the three stay consistent.
 */
package com.jalroro.remote

/** Mark the lamp as connected and clear any out-of-range state. */
internal fun deliverConnected(session: LampSession) {
    session.ready = true
    session.outOfRange = false
    session.status = "Connesso"
}
