/*
 * Reads a bundled markdown agreement from the app assets on the IO dispatcher, choosing the
 * privacy policy or the user agreement by type and the Chinese or English version by the default
 * locale. It then passes the text, or a formatted error string if reading fails, to the callback.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application

import com.fenmerel.screenpal_android.R

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsViewModel.fetchAgreement(type: String, onResult: (String) -> Unit) {
        val content = withContext(Dispatchers.IO) {
            try {
                val language = java.util.Locale.getDefault().language
                // Any type other than "privacy" gets the user agreement, and any language other
                // than "zh" gets English.
                val filename = if (type == "privacy") {
                    if (language == "zh") "privacy_policy_zh.md" else "privacy_policy_en.md"
                } else {
                    if (language == "zh") "user_agreement_zh.md" else "user_agreement_en.md"
                }
                getApplication<Application>().assets.open(filename).use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { it.readText() }
                }
            } catch (e: Exception) {
                android.util.Log.e("SettingsViewModel", "Error reading agreement file", e)
                getApplication<Application>().getString(R.string.get_failed, e.message)
            }
        }
        onResult(content)
    }
