/*
 * Returns a lambda that, when applied to mutable preferences, stores the activation flag under its
 * key.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveIsActivatedEdit(isActivated: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.IS_ACTIVATED] = isActivated
    }
