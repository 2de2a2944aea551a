/*
 * Ends loading and stores the held exception's message in the runtime UI state's error field.
 */
package com.fenmerel.screenpal_android.core.agent

class SkillErrorUpdate(
    private val runtime: AgentRuntime,
    private val e: Exception
) {
    suspend fun update() {
        runtime._uiState.value = runtime._uiState.value.copy(
            isLoading = false,
            error = e.message
        )
    }
}
