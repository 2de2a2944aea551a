package com.fenmerel.screenpal_android.core.skill

import android.content.Context
import android.util.Log
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 本地技能的内存目录：导入、更新或删除技能后调用 [refreshUserSkills] 重新读取。
 * 执行任务时从这里取已启用技能的按键集来匹配用户指令。
 */
class SkillRegistry(private val context: Context) {

    private val gson = Gson()
    private val _skills = MutableStateFlow<List<UserSkillEntity>>(emptyList())

    /** 本地全部技能（含已停用的）。 */
    val skills: StateFlow<List<UserSkillEntity>> = _skills.asStateFlow()

    suspend fun refreshUserSkills() {
        val app = context.applicationContext as ScreenPalApplication
        _skills.value = app.database.userSkillDao().getAllSkillsList()
        Log.d(TAG, "refreshUserSkills: ${_skills.value.size} skills")
    }

    /** 未被停用的技能里的全部按键集。 */
    suspend fun enabledInstructionSets(): List<SkillInstructionSet> {
        refreshUserSkills()
        val disabled = PreferencesRepository(context).disabledSkillIds.first()
        return _skills.value.filter { it.id !in disabled }.flatMap { skill ->
            runCatching {
                gson.fromJson(skill.instructionSets, Array<SkillInstructionSet>::class.java)?.toList()
            }.getOrNull().orEmpty()
        }
    }

    private companion object {
        const val TAG = "SkillRegistry"
    }
}
