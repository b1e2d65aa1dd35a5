/*
 * Stores a fetched firmware note in the session, or resets the fetch time when none arrived.
 */
package com.jalroro.remote

/** Apply the fetched firmware note; a null note only clears the fetch timestamp. */
internal fun applyFirmwareNote(note: String?, session: LampSession) {
    if (note == null) {
        session.firmwareNoteFetchedAt = 0L
    } else {
        session.offeredFirmware = note
    }
}
