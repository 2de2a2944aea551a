package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 写入唤醒词 */
internal fun MutablePreferences.saveWakeWord(word: String) =
    set(PreferenceKeys.WAKE_WORD, word)
