/*
 * Runs on-device generation for the current prompt. Each streamed token is appended to the
 * caller's builder, and a copy is pushed to the output state on the main thread at intervals. The
 * builder and lastOutputLength are owned by the caller and persist across tokens.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableState

import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun generateStructWithOutput(
    promptState: MutableState<String>,
    outputBuilder: StringBuilder,
    lastOutputLength: Ref.IntRef,
    scope: CoroutineScope,
    outputState: MutableState<String>,
): OnDeviceQwenExecutorManager.GenerateStruct = OnDeviceQwenExecutorManager.generatePromptWithStruct(
    promptState.value,
    { token ->
        outputBuilder.append(token)
        // Publish after every 256 new chars, keeping only the last 100,000 chars on screen.
        if (outputBuilder.length - lastOutputLength.element >= 256) {
            // Advance the mark to the current length. For example, a mark of 0 and a length of 300
            // triggers a publish and sets the mark to 300, so the next publish comes at 556 or
            // more.
            lastOutputLength.element = outputBuilder.length
            // Copy the text here so the main-thread write gets a fixed string while the builder
            // keeps growing.
            val snapshot = outputBuilder.toString()
            val trimmed = if (snapshot.length > 100_000) snapshot.takeLast(100_000) else snapshot
            scope.launch(Dispatchers.Main) { outputState.value = trimmed }
        }
    },
)
