/*
 * Wraps the language string in an edit lambda that overwrites the stored language value.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveLanguageEdit(language: String): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.LANGUAGE] = language
    }
