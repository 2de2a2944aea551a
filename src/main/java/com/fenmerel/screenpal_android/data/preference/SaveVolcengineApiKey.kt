package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 写入火山引擎 API Key */
internal fun MutablePreferences.saveVolcengineApiKey(key: String) =
    set(PreferenceKeys.VOLCENGINE_API_KEY, key)
