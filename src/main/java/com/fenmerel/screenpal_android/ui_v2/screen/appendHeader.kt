/*
 * Appends the header text as given, with no newline or separator added.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableState

fun appendHeader(header: String, output: MutableState<String>) {
    output.value += header
}
