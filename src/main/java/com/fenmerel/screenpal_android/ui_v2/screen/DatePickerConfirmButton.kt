/*
 * A save button for a Material 3 date picker. Tapping it copies the picker's selected date into
 * the caller's timestamp state as epoch milliseconds, or as null when no date is selected. It then
 * hides the picker by setting the shared visibility flag to false.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenmerel.screenpal_android.R

/**
 * `DatePickerConfirmButton`.
 * Reads `datePickerState.selectedDateMillis`, writes it to
 * `targetTimestamp`, and closes the picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DatePickerConfirmButton(
    datePickerState: DatePickerState,
    targetTimestamp: MutableState<Long?>,
    showDatePicker: MutableState<Boolean>,
) {
    // The click handler is remembered with the picker state as its key, so recompositions reuse
    // the same lambda while that state object stays the same.
    val onConfirm = remember(datePickerState) {
        {
            targetTimestamp.value = datePickerState.selectedDateMillis
            showDatePicker.value = false
        }
    }
    TextButton(onClick = onConfirm) {
        Text(androidx.compose.ui.res.stringResource(R.string.save))
    }
}
