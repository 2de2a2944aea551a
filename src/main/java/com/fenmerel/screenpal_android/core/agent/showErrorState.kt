package com.fenmerel.screenpal_android.core.agent

/**
 * Show error state.
 */
internal fun showErrorState(runtime: AgentRuntime, e: Exception) {
    // error is null when the exception carries no message.
    runtime._uiState.value = runtime._uiState.value.copy(
        isLoading = false,
        error = e.message,
        progressMessage = ""
    )
}
