package com.fenmerel.screenpal_android.ui.component

/**
 * For example, a minor interval of 1000 and a major interval of 5000 give a majorMultiple of 5.
 */
internal data class TickConfig(
    val minorInterval: Long,   // 작은 눈금 간격
    val majorInterval: Long,   // 큰 눈금 간격
    val majorMultiple: Int     // 큰 눈금마다 작은 눈금 개수
)
