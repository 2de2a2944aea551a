/*
 * Room access to user_skills: live and one-shot lists sorted newest updatedAt first, lookup by
 * local or remote id, and single-row writes. The per-app search matches the package name inside
 * the targetApps JSON text. For example, com.a matches both {"com.a":"A"} and ["com.a"], and would
 * also match where "com.a" appears as a value.
 */
package com.fenmerel.screenpal_android.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface UserSkillDao {

    /** 全部技能，最近修改的在前；表内容变化时重新发出。 */
    @Query("SELECT * FROM user_skills ORDER BY updatedAt DESC")
    fun getAllSkills(): Flow<List<UserSkillEntity>>

    /**
     * Same query and order as getAllSkills, returned as one snapshot instead of a Flow.
     */
    @Query("SELECT * FROM user_skills ORDER BY updatedAt DESC")
    suspend fun getAllSkillsList(): List<UserSkillEntity>

    /**
     * Returns null when no skill has this id.
     */
    @Query("SELECT * FROM user_skills WHERE id = :id")
    suspend fun getSkillById(id: String): UserSkillEntity?

    @Query("SELECT * FROM user_skills WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getSkillByRemoteId(remoteId: String): UserSkillEntity?

    /** 同 id 的技能会被替换。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSkill(skill: UserSkillEntity)

    /**
     * Changes the row with the same id. If there is none, nothing happens.
     */
    @Update
    suspend fun updateSkill(skill: UserSkillEntity)

    @Query("DELETE FROM user_skills WHERE id = :id")
    suspend fun deleteSkillById(id: String)

    /** 目标应用中含有该包名（以 JSON 字符串 "包名" 出现）的技能。 */
    @Query("SELECT * FROM user_skills WHERE targetApps LIKE '%\"' || :packageName || '\"%' ORDER BY updatedAt DESC")
    suspend fun getSkillsForApp(packageName: String): List<UserSkillEntity>
}
