/*
 * Appends a timeout notice with the limit in seconds, such as "[Timeout] 30s".
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableState

fun appendTimeout(timeoutSeconds: Long, output: MutableState<String>) {
    output.value += "[Timeout] ${timeoutSeconds}s\n"
}
