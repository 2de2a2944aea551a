/*
 * A thin layer over InstructionDao in which reads, saves and deletes pass straight through.
 * importInstructionSet turns a community InstructionDetailResult into a new local set. It maps the
 * loosely typed step list into InstructionStepEntity rows and stores the set and steps in one
 * replace transaction.
 */
package com.fenmerel.screenpal_android.data.room

import com.fenmerel.screenpal_android.network.dto.InstructionDetailResult
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * 指令集仓库（ScreenPalApplication.instructionRepository）：本地指令集及其步骤的读写，
 * 以及把社区指令导入为本地指令集。
 */
class InstructionRepository(private val dao: InstructionDao) {

    /**
     * Used to encode tags and non-string step params as JSON text.
     */
    private val gson = Gson()

    fun getAllInstructionSets(): Flow<List<InstructionSetEntity>> = dao.getAllInstructionSets()

    suspend fun getInstructionSetById(id: String): InstructionSetEntity? = dao.getInstructionSetById(id)

    /** 指令集的步骤，按 stepOrder 排序。 */
    suspend fun getStepsForInstructionSet(instructionSetId: String): List<InstructionStepEntity> =
        dao.getStepsForInstructionSet(instructionSetId)

    /** 新建或覆盖指令集，并用 [steps] 替换它的全部步骤。 */
    suspend fun saveInstructionSet(instructionSet: InstructionSetEntity, steps: List<InstructionStepEntity>) {
        dao.replaceInstructionSet(instructionSet, steps)
    }

    /** 只改指令集本身（标题、发布状态等），步骤不变。 */
    suspend fun updateInstructionSet(instructionSet: InstructionSetEntity) {
        dao.updateInstructionSet(instructionSet)
    }

    /** 删除指令集，步骤随之删除。 */
    suspend fun deleteInstructionSet(id: String) {
        dao.deleteInstructionSetById(id)
    }

    /**
     * 把社区指令存为一个新的本地指令集，返回新指令集的 id。
     * 每个步骤取 type（或 actionType）、params（非字符串时转成 JSON）、description、delayMs、stepOrder，
     * 缺少 stepOrder 时按列表位置编号。
     */
    suspend fun importInstructionSet(detail: InstructionDetailResult): String {
        // createdAt and updatedAt share one value, so the imported set sorts first in
        // getAllInstructionSets.
        val now = System.currentTimeMillis()
        // A fresh UUID each time means importing the same item twice gives two local sets.
        // remoteId keeps the link to the cloud copy.
        val instructionSet = InstructionSetEntity(
            id = UUID.randomUUID().toString(),
            title = detail.title,
            description = detail.description ?: "",
            deviceInfo = detail.deviceInfo ?: "",
            tags = gson.toJson(detail.tags ?: emptyList<String>()),
            remoteId = detail.remoteId,
            authorName = detail.authorName,
            createdAt = now,
            updatedAt = now
        )
        // Entries that aren't maps, or that lack both type and actionType, are dropped. index
        // still counts them, so the fallback stepOrder keeps gaps. For example, [non-map, {type:
        // tap}] gives the tap step stepOrder 1.
        val steps = (detail.steps ?: emptyList()).mapIndexedNotNull { index, raw ->
            val map = raw as? Map<*, *> ?: return@mapIndexedNotNull null
            // type wins over actionType, and a non-string value is stored as its toString().
            val type = (map["type"] ?: map["actionType"])?.toString() ?: return@mapIndexedNotNull null
            // A missing params value becomes "{}". A string is stored as given, and any other
            // value is re-encoded as JSON.
            val params = when (val p = map["params"]) {
                null -> "{}"
                is String -> p
                else -> gson.toJson(p)
            }
            // Only Number values count for stepOrder and delayMs. A value of 2.0 becomes 2, while
            // the string "3" falls back to the index for stepOrder or to 0 for delayMs.
            InstructionStepEntity(
                instructionSetId = instructionSet.id,
                stepOrder = (map["stepOrder"] as? Number)?.toInt() ?: index,
                type = type,
                params = params,
                description = map["description"]?.toString() ?: "",
                delayMs = (map["delayMs"] as? Number)?.toLong() ?: 0L
            )
        }
        dao.replaceInstructionSet(instructionSet, steps)
        // Returns the new local id, not remoteId.
        return instructionSet.id
    }
}
