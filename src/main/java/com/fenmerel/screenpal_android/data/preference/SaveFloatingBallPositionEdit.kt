/*
 * Builds a DataStore preferences edit lambda that stores x and y in the same transform, so both
 * coordinates are written together.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveFloatingBallPositionEdit(
    x: Int,
    y: Int,
): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.FLOATING_BALL_X] = x
        preferences[PreferenceKeys.FLOATING_BALL_Y] = y
    }
