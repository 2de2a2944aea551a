/*
 * Holds a float state and, on each call, writes into it the value returned by normalizeScaleFactor
 * rather than the raw input.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.MutableFloatState

/**
 * 间隔缩放系数监听器：将传入的缩放系数规范化后写入 [intervalScaleFactor]。
 */
internal class IntervalScaleFactorListener(
    private val intervalScaleFactor: MutableFloatState
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        intervalScaleFactor.floatValue = normalizeScaleFactor(f)
    }
}
