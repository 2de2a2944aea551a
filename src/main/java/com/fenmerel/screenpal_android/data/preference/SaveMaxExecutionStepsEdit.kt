/*
 * Returns an edit lambda that stores the maximum execution steps unchanged, and applies no bounds
 * here.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveMaxExecutionStepsEdit(steps: Int): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.MAX_EXECUTION_STEPS] = steps
    }
