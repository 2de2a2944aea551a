package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 写入声纹识别开关 */
internal fun MutablePreferences.saveVoiceprintEnabled(enabled: Boolean) =
    set(PreferenceKeys.VOICEPRINT_ENABLED, enabled)
