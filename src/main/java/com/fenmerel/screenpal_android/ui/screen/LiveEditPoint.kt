/*
 * A value holding one indexed point of an action, with its coordinates and type.
 */
package com.fenmerel.screenpal_android.ui.screen

internal data class LiveEditPoint(
    val actionId: String,
    val pointIndex: Int,
    val x: Float,
    val y: Float,
    val actionType: String,
)
