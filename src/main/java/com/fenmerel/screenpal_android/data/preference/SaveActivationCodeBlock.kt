/*
 * Writes or clears the stored activation code inside a preferences edit transform.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveActivationCodeBlock(
    private val code: String?
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (code != null) {
            prefs[PreferenceKeys.ACTIVATION_CODE] = code
        } else {
            // A null code deletes the key instead of storing an empty value.
            prefs.remove(PreferenceKeys.ACTIVATION_CODE)
        }
    }
}
