package com.fenmerel.screenpal_android.core.agent

/**
 * Show error state.
 */
private fun showErrorState(runtime: AgentRuntime, e: Exception) {
    // errorMessage is null when the exception carries no message.
    runtime._uiState.value = runtime._uiState.value.copy(
        isLoading = false,
        errorMessage = e.message,
        progressMessage = ""
    )
}
