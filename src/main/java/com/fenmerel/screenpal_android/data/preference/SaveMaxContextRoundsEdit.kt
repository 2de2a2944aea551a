/*
 * Returns an edit lambda that stores the maximum context rounds as given, with no range check
 * here.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveMaxContextRoundsEdit(rounds: Int): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.MAX_CONTEXT_ROUNDS] = rounds
    }
