/*
 * Ends a loading state, clearing its error and progress text.
 */
package com.fenmerel.screenpal_android.core.agent

/**
 * Clear loading state.
 */
internal fun clearLoadingState(runtime: AgentRuntime) {
    // When not loading, state is untouched, so any error already shown stays.
    if (runtime._uiState.value.isLoading) {
        runtime._uiState.value = runtime._uiState.value.copy(
            isLoading = false,
            error = null,
            progressMessage = ""
        )
    }
}
