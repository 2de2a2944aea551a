/*
 * Returns a preferences edit lambda that writes the given floating-ball size when it is later run.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveFloatingBallSizeEdit(size: Int): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.FLOATING_BALL_SIZE] = size
    }
