/*
 * Sets only the activation expiry date and leaves the other activation keys untouched.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 单独保存激活过期时间。 */
internal class SaveActivationExpiryDateBlock(
    private val expiryDate: String?
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (expiryDate != null) {
            prefs[PreferenceKeys.ACTIVATION_EXPIRY_DATE] = expiryDate
        } else {
            // A null date removes the key, so readers see it as unset.
            prefs.remove(PreferenceKeys.ACTIVATION_EXPIRY_DATE)
        }
    }
}
