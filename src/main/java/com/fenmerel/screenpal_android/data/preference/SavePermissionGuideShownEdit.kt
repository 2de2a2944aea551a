/*
 * Returns an edit lambda that records whether the permission guide has been shown and overwrites
 * the prior flag.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun savePermissionGuideShownEdit(shown: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.PERMISSION_GUIDE_SHOWN] = shown
    }
