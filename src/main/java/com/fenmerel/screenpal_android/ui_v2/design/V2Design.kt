package com.fenmerel.screenpal_android.ui_v2.design

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/** V2 界面的字体层级；默认取 Material 3 的字体。 */
val LocalV2Typography = staticCompositionLocalOf { Typography() }

/** V2 界面的间距刻度。 */
object V2Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    /** 页面左右边距。 */
    val margin = 16.dp
}
