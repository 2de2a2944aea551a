package com.fenmerel.screenpal_android.data.model

/**
 * 按键集里的一步操作（随技能以 JSON 保存）。
 *
 * @property stepOrder 从 0 开始的执行顺序
 * @property type 动作类型，如 click、swipe、input
 * @property params 动作参数（JSON 字符串）
 * @property description 步骤说明
 * @property delayMs 执行本步前的等待时间（毫秒）
 */
data class InstructionStep(
    val stepOrder: Int,
    val type: String,
    val params: String,
    val description: String,
    val delayMs: Long = 0L
)
