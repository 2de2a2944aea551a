/*
 * Writes the activation flag, expiry date and code in one transform, so a single DataStore edit
 * commits all three together.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveActivationStatusBlock(
    private val isActivated: Boolean,
    private val expiryDate: String?,
    private val code: String?
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferenceKeys.IS_ACTIVATED] = isActivated
        // Each nullable field is cleared when it is null, so an old expiry or code is not kept
        // after a new status write.
        if (expiryDate != null) {
            prefs[PreferenceKeys.ACTIVATION_EXPIRY_DATE] = expiryDate
        } else {
            prefs.remove(PreferenceKeys.ACTIVATION_EXPIRY_DATE)
        }
        if (code != null) {
            prefs[PreferenceKeys.ACTIVATION_CODE] = code
        } else {
            prefs.remove(PreferenceKeys.ACTIVATION_CODE)
        }
    }
}
