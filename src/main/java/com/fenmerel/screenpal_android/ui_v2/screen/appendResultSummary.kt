/*
 * Appends a metrics line with elapsed time and reply length, then the reply itself.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableState

fun appendResultSummary(costMs: Long, assistantText: String, output: MutableState<String>) {
    output.value += "[costMs=$costMs output_len=${assistantText.length}]\n"
    // Blank replies print a placeholder, but output_len still counts the raw text.
    output.value += assistantText.ifBlank { "<empty>" }
    output.value += "\n"
}
