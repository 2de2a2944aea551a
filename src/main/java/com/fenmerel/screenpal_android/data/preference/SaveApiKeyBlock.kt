/*
 * Stores the API key and overwrites the previous one; unlike the activation blocks, it cannot
 * remove the key.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 保存 API Key */
internal class SaveApiKeyBlock(
    private val apiKey: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferenceKeys.API_KEY] = apiKey
    }
}
