package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 写入唤醒开关 */
internal fun MutablePreferences.saveWakeupEnabled(enabled: Boolean) =
    set(PreferenceKeys.WAKEUP_ENABLED, enabled)
