/*
 * A tick at a millisecond time, major or minor, optionally labelled.
 */
package com.fenmerel.screenpal_android.ui.component

internal data class Tick(
    val timeMs: Long,
    val isMajor: Boolean,
    val label: String?
)
