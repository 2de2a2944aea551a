package com.fenmerel.screenpal_android.data.repository

import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 批量检查 Skill 版本
 * @param skillsToCheck 待检查的 Skill 列表
 * @param repository UserSkillRepository 实例
 * @param updateStatusMap 用于收集更新状态的 Map
 */
suspend fun batchCheckSkillVersions(
    skillsToCheck: List<UserSkillEntity>,
    repository: UserSkillRepository,
    updateStatusMap: MutableMap<String, Boolean>
) = coroutineScope {
    // 使用受限并发，每批最多 5 个并行请求
    skillsToCheck.chunked(5).forEach { batch ->
        val deferredResults = batch.map { skill ->
            async {
                // A chunk of five must all finish before the next chunk starts.
                repository.checkSkillVersion(skill, repository)
            }
        }
        // Writes happen after awaitAll, outside async; a duplicate remoteId keeps the later
        // result.
        deferredResults.awaitAll().forEach { (remoteId, hasUpdate) ->
            updateStatusMap[remoteId] = hasUpdate
        }
    }
}
