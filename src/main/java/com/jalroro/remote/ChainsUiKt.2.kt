/*
 * Copies seconds-field text into Compose state unchanged and unparsed.
 */
package com.jalroro.remote

import androidx.compose.runtime.MutableState

// Stores the text typed into a seconds field in its state.
private fun assignSecondsFieldValue(state: MutableState<String>, value: String) {
    // Writing value triggers recomposition of composables reading this state.
    state.value = value
}
