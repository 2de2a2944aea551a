package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 写入 UI 树优先开关 */
internal fun MutablePreferences.saveUiTreeFirstEnabled(enabled: Boolean) =
    set(PreferenceKeys.UI_TREE_FIRST_ENABLED, enabled)
