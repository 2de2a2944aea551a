package com.fenmerel.screenpal_android.ui.component

import androidx.compose.ui.graphics.Color

/** 录制操作类型的显示颜色 */
fun getActionColor(actionType: String): Color = when (actionType) {
    "tap" -> Color(0xFF1E88E5)
    "longPress" -> Color(0xFF8E24AA)
    "multiTap" -> Color(0xFF00897B)
    "swipe" -> Color(0xFF43A047)
    "longPressSwipe" -> Color(0xFFF4511E)
    "type" -> Color(0xFFFFA000)
    else -> Color(0xFF757575)
}

/** 录制操作类型的中文名称 */
fun getActionTypeText(actionType: String): String = when (actionType) {
    "tap" -> "点击"
    "longPress" -> "长按"
    "multiTap" -> "批量点击"
    "swipe" -> "滑动"
    "longPressSwipe" -> "长按滑动"
    "type" -> "输入"
    else -> actionType
}
