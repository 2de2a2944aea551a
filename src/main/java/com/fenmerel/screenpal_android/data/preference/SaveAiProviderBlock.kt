/*
 * Stores the chosen AI provider string under its key and overwrites any earlier value; there is no
 * null branch.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 保存 AI 服务提供商 */
internal class SaveAiProviderBlock(
    private val provider: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferenceKeys.AI_PROVIDER] = provider
    }
}
