/*
 * Closes a successful run by storing the text output and building a diagnostic summary for the
 * structured view. It then refreshes model status, stamps the end time, sets the done status and
 * returns to the first tab. The summary lists the prompt length, timings, token counts, the native
 * result, any debug info and any JSON found in the output.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager
import com.fenmerel.screenpal_android.util.ActionJsonUtils
import org.json.JSONArray
import org.json.JSONObject

internal fun runTestFinish(
    finalText: String,
    output: MutableState<String>,
    struct: OnDeviceQwenExecutorManager.GenerateStruct,
    prompt: MutableState<String>,
    outputStruct: MutableState<String>,
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    endMs: MutableLongState,
    status: MutableState<String>,
    selectedTabIndex: MutableState<Int>,
) {
    // Keep only the tail of very long outputs
    output.value = if (finalText.length > 100_000) finalText.takeLast(100_000) else finalText

    // Any exception while building the summary becomes a message with its class and text, so the
    // state updates below still run.
    outputStruct.value = runCatching {
        buildString {
            appendLine("prompt_len=${prompt.value.length}")
            appendLine("total_ms=${struct.totalMs} first_token_ms=${struct.firstTokenMs}")
            appendLine("prompt_tokens=${struct.promptTokens} output_tokens=${struct.outputTokens}")
            // Pretty-prints nativeResult with a two-space indent when it parses as a JSON object,
            // otherwise shows its raw string.
            appendLine("native_result=${runCatching { JSONObject(struct.nativeResult).toString(2) }.getOrElse { struct.nativeResult.toString() }}")
            val debugInfo = struct.debugInfo ?: ""
            if (debugInfo.isNotBlank()) {
                appendLine("debug_info=$debugInfo")
            }
            try {
                val extractedJson = ActionJsonUtils.extractJsonFromText(finalText)
                // Tries an object first, then an array; if both fail, the outer catch records the
                // error message or class name.
                val formatted = try {
                    JSONObject(extractedJson).toString(2)
                } catch (objectError: Exception) {
                    JSONArray(extractedJson).toString(2)
                }
                append("parsed_json=$formatted")
            } catch (jsonError: Exception) {
                append("parsed_json_error=${jsonError.message ?: jsonError.javaClass.simpleName}")
            }
        }
    }.getOrElse {
        "结构构造失败：${it.javaClass.simpleName}: ${it.message}"
    }

    refreshModelStatus(context, isDownloaded, isLoaded)
    endMs.longValue = System.currentTimeMillis()
    status.value = "完成"
    selectedTabIndex.value = 0
}
