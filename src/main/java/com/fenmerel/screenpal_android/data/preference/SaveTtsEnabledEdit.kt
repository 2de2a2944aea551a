/*
 * Returns an edit lambda that stores the TTS enabled flag and replaces any earlier value.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTtsEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.TTS_ENABLED] = enabled
    }
