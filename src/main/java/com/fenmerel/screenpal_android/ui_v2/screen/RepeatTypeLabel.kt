/*
 * Shows a repeat mode as text, looking up a localized string resource for each RepeatType value.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.data.preference.RepeatType

/**
 * `RepeatTypeLabel`.
 * Maps a `RepeatType` enum value to its localized resource string.
 */
@Composable
internal fun RepeatTypeLabel(type: RepeatType) {
    // The when is used as an expression over the enum, so it must cover every RepeatType; adding a
    // value breaks compilation here until a string is mapped to it.
    Text(
        stringResource(
            when (type) {
                RepeatType.ONCE -> R.string.repeat_once
                RepeatType.DAILY -> R.string.repeat_daily
                RepeatType.WEEKLY -> R.string.repeat_weekly
                RepeatType.WORKDAYS -> R.string.repeat_workdays
                RepeatType.MONTHLY -> R.string.repeat_monthly
            }
        )
    )
}
