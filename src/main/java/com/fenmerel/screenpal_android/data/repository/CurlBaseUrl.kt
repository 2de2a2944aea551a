/*
 * Returns the stored backend base URL, or a fixed default when it is blank.
 */
package com.fenmerel.screenpal_android.data.repository

import com.fenmerel.screenpal_android.data.preference.PreferencesRepository

internal suspend fun curlBaseUrl(prefsRepo: PreferencesRepository): String {
    val raw = prefsRepo.getBackendBaseUrlSync()
    return raw.ifBlank { "https://backend.example/api" }
}
