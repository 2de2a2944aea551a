package com.fenmerel.screenpal_android.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地技能（我的技能）。
 *
 * @property targetApps 目标应用，JSON 对象 {包名: 应用名}（旧数据也可能是包名数组）
 * @property targetApps2 目标应用的显示名映射，内容与 [targetApps] 相同格式
 * @property instruction 技能指令正文（可含 @ 提及）
 * @property allowedTools 允许使用的工具，JSON 字符串数组
 * @property instructionSets 按键集，SkillInstructionSet 的 JSON 列表
 * @property tags 标签，JSON 字符串数组
 * @property remoteId 云端技能 id；从未上传或导入时为 null
 * @property isImported 是否跟踪云端版本（从社区导入，或审核通过后）
 * @property reviewStatus 审核状态：PENDING、REJECTED 等；不在审核中时为 null
 */
@Entity(tableName = "user_skills")
data class UserSkillEntity(
    @PrimaryKey val id: String,
    val name: String,
    val description: String = "",
    val targetApps: String = "{}",
    val targetApps2: String = "{}",
    val instruction: String = "",
    val allowedTools: String = "[]",
    val instructionSets: String = "[]",
    val version: Int = 1,
    val sourceDevice: String = "",
    val tags: String = "[]",
    val isPublished: Boolean = false,
    val remoteId: String? = null,
    val isImported: Boolean = false,
    val reviewStatus: String? = null,
    val reviewId: String? = null,
    val reviewMessage: String? = null,
    val reviewUpdatedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
