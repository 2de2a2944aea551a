/*
 * Runs device activation as a suspend extension on the view model: it marks the request as in
 * progress, sends the code through the activation manager with the given client, then writes
 * either the activated fields or an error message into the UI state. Every path, including
 * exceptions, ends with isActivationInProgress set back to false.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.network.BackendClient

suspend fun SettingsViewModel.activateDevice(code: String, client: BackendClient) {
        android.util.Log.d("SettingsViewModel", "SettingsViewModel: Starting device activation")
        // Clears any earlier result so the UI does not show a stale message while the request
        // runs.
        _uiState.value = _uiState.value.copy(isActivationInProgress = true, activationResult = null)
        try {
            val response = activationManager.activateDevice(client, code)
            
            // Success needs both a 200 code and non-null data, so a 200 response with null data
            // takes the failure branch.
            if (response.code == 200 && response.data != null) {
                android.util.Log.d("SettingsViewModel", "SettingsViewModel: Activation success")
                _uiState.value = _uiState.value.copy(
                    isActivated = true,
                    activationStatus = getApplication<Application>().getString(R.string.activated),
                    activationSuccess = true,
                    expiryDate = activationManager.formatExpiryDate(response.data.expiryDate),
                    expiryAt = response.data.expiryDate,
                    activationCode = code,
                    isActivationInProgress = false
                )
                checkActivationStatus()
            } else {
                android.util.Log.w("SettingsViewModel", "SettingsViewModel: Activation failed with response: ${response.message}")
                _uiState.value = _uiState.value.copy(
                    activationResult = response.message ?: getApplication<Application>().getString(R.string.activation_failed),
                    isActivationInProgress = false
                )
            }
        } catch (e: Exception) {
            android.util.Log.e("SettingsViewModel", "SettingsViewModel: Activation exception", e)
            // Exceptions from the request or from checkActivationStatus land here, and the
            // exception message fills the request-failed string's format argument.
            _uiState.value = _uiState.value.copy(
                activationResult = getApplication<Application>().getString(R.string.activation_request_failed, e.message),
                isActivationInProgress = false
            )
        }
    }
