/*
 * Wraps the model name in an edit lambda that overwrites the stored model name.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveModelNameEdit(modelName: String): suspend (MutablePreferences) -> Unit =
    { preferences ->
        preferences[PreferenceKeys.MODEL_NAME] = modelName
    }
