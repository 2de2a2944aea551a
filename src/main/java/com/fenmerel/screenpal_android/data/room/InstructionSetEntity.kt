package com.fenmerel.screenpal_android.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 指令集（按键集）：录制或生成的一组可回放步骤，步骤见 [InstructionStepEntity]。
 *
 * @property deviceInfo 录制时的屏幕尺寸，格式 "宽x高"；未知时为空字符串
 * @property tags 标签，JSON 字符串数组
 * @property remoteId 从社区导入时的云端 id
 */
@Entity(tableName = "instruction_sets")
data class InstructionSetEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String = "",
    val deviceInfo: String = "",
    val tags: String = "[]",
    val isPublished: Boolean = false,
    val remoteId: String? = null,
    val authorName: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
