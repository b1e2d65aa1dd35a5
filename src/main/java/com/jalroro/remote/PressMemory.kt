/*
 * Mutable bookkeeping for one press: two cancellable timer jobs, a tap counter and flags.
 */
package com.jalroro.remote

import kotlinx.coroutines.Job

/** Per-press state: the hold and wait timers, the tap count and gesture flags. */
internal class PressMemory {
    var hold: Job? = null
    var wait: Job? = null
    var longFired = false
    var taps = 0
    var armed = false
}
