package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 写入声纹识别阈值（以字符串形式保存） */
internal fun MutablePreferences.saveVoiceprintThreshold(threshold: Float) =
    set(PreferenceKeys.VOICEPRINT_THRESHOLD, threshold.toString())
