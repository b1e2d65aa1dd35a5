/*
 * Provides Compose helpers for editing chain steps: small functions read or write a boolean state
 * and report copies of a ChainStep with one of p4, p5 or p6 replaced. A seconds text field shows a
 * value held in tenths through secondsText and reports typed decimal seconds back as tenths
 * through onChange.
 */
package com.jalroro.remote

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlin.math.roundToInt

private fun stepEditorFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setStepEditorFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The step is never changed in place; the caller receives a new copy and decides whether to store
 * it.
 */
private fun updateStepP4(onChange: (ChainStep) -> Unit, step: ChainStep, value: Int) { onChange(step.copy(p4 = value)) }

private fun updateStepP5(onChange: (ChainStep) -> Unit, step: ChainStep, value: Int) { onChange(step.copy(p5 = value)) }

private fun updateStepP6(onChange: (ChainStep) -> Unit, step: ChainStep, value: Int) { onChange(step.copy(p6 = value)) }

/** Campo decimal de segundos (0–6553.5 s), guarda décimas, admite coma o punto. */
@Composable
private fun SecondsField(
    label: String,
    tenths: Int,
    modifier: Modifier,
    onChange: (Int) -> Unit,
) {
    // Remembered without a key, so the field keeps what the user typed even when the caller later
    // passes a different tenths value.
    var text by remember { mutableStateOf(secondsText(tenths)) }
    // Text that does not parse, or parses as negative, still shows but is not reported. Otherwise
    // "12,34" becomes 123.4, rounds to 123, and "7000" clamps to 65535.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            typed.replace(',', '.').toDoubleOrNull()?.let { d ->
                if (d >= 0.0) onChange((d * 10).roundToInt().coerceIn(0, 65535))
            }
        },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/** Formatea décimas como segundos con coma decimal, omitiendo ",0". */
private fun secondsText(tenths: Int): String {
    // With 125 tenths, decimal is 5 and whole is 12, giving "12,5"; 120 gives "12".
    val decimal = tenths % 10
    val whole = tenths / 10
    return if (decimal == 0) "$whole" else "$whole,$decimal"
}
