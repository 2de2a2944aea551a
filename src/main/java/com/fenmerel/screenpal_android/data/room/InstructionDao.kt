/*
 * Room access to instruction sets and their ordered steps. Reads come as a live Flow of all sets
 * or as one-shot lookups. The writes each touch one table, and replaceInstructionSet combines
 * three of them in one transaction.
 */
package com.fenmerel.screenpal_android.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface InstructionDao {

    /** 全部指令集，最近修改的在前；表内容变化时重新发出。 */
    @Query("SELECT * FROM instruction_sets ORDER BY updatedAt DESC")
    fun getAllInstructionSets(): Flow<List<InstructionSetEntity>>

    /**
     * Returns null when no set has this id.
     */
    @Query("SELECT * FROM instruction_sets WHERE id = :id")
    suspend fun getInstructionSetById(id: String): InstructionSetEntity?

    @Query("SELECT * FROM instruction_steps WHERE instructionSetId = :instructionSetId ORDER BY stepOrder ASC")
    suspend fun getStepsForInstructionSet(instructionSetId: String): List<InstructionStepEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInstructionSet(instructionSet: InstructionSetEntity)

    /**
     * Matches the row by primary key. If no row has that id, nothing changes.
     */
    @Update
    suspend fun updateInstructionSet(instructionSet: InstructionSetEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSteps(steps: List<InstructionStepEntity>)

    @Query("DELETE FROM instruction_steps WHERE instructionSetId = :instructionSetId")
    suspend fun deleteStepsForInstructionSet(instructionSetId: String)

    /**
     * The set's steps are removed through the cascade declared on InstructionStepEntity.
     */
    @Query("DELETE FROM instruction_sets WHERE id = :id")
    suspend fun deleteInstructionSetById(id: String)

    /** 保存指令集并用 [steps] 整体替换它原有的步骤。 */
    @Transaction
    suspend fun replaceInstructionSet(instructionSet: InstructionSetEntity, steps: List<InstructionStepEntity>) {
        // The parent row goes in first so that the new steps' foreign key finds it.
        insertInstructionSet(instructionSet)
        // Old steps are removed before the new ones are inserted, so steps from an earlier save
        // don't linger. @Transaction makes the three steps all-or-nothing.
        deleteStepsForInstructionSet(instructionSet.id)
        insertSteps(steps)
    }
}
