/*
 * Room row for one step of an instruction set. It is linked by instructionSetId to
 * InstructionSetEntity with a cascading delete, and indexed on that column so lookups and cascades
 * by set don't scan the whole table.
 */
package com.fenmerel.screenpal_android.data.room

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 指令集中的一步；随所属指令集一起删除。
 *
 * @property stepOrder 从 0 开始的执行顺序
 * @property type 动作类型，如 tap、swipe、type
 * @property params 动作参数（JSON 字符串）
 * @property delayMs 执行本步前的等待时间（毫秒）
 */
@Entity(
    tableName = "instruction_steps",
    foreignKeys = [
        ForeignKey(
            entity = InstructionSetEntity::class,
            parentColumns = ["id"],
            childColumns = ["instructionSetId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("instructionSetId")]
)
/**
 * Each step has its own random id. Nothing in the schema makes stepOrder unique within a set, so
 * the order of equal values is not defined.
 */
data class InstructionStepEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val instructionSetId: String,
    val stepOrder: Int,
    val type: String,
    val params: String = "{}",
    val description: String = "",
    val delayMs: Long = 0L
)
