/*
 * Returns an edit lambda that records whether the on-device intent router is enabled and replaces
 * any earlier value.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveOnDeviceIntentRouterEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.ON_DEVICE_INTENT_ROUTER_ENABLED] = enabled
    }
