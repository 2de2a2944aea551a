/*
 * Appends a context-target line to the shared output text.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.runtime.MutableState

fun appendContextTarget(rounds: Int, output: MutableState<String>) {
    // Two turns per round, so 3 rounds gives 6.
    val turnCount = rounds * 2
    output.value += "---- Next context target: $turnCount turns ----\n"
}
