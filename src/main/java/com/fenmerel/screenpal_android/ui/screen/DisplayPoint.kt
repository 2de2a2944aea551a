package com.fenmerel.screenpal_android.ui.screen

/** 实时编辑面板上的一个操作坐标点：录制屏幕上的坐标与它在截图显示区域中的位置。 */
internal data class DisplayPoint(
    val actionId: String,
    val pointIndex: Int,
    val screenX: Float,
    val screenY: Float,
    val displayX: Float,
    val displayY: Float,
)
