/*
 * Returns an edit lambda that stores the TTS provider string and replaces any previously saved
 * provider.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTtsProviderEdit(provider: String): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.TTS_PROVIDER] = provider
    }
