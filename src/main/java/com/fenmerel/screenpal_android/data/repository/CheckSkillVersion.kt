/*
 * Checks one skill against its community detail fetched by remoteId and reports whether the remote
 * version is newer, as a remoteId-to-flag pair. A missing detail or a non-cancellation exception
 * is logged and yields false instead of propagating.
 */
package com.fenmerel.screenpal_android.data.repository

import android.util.Log
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import kotlinx.coroutines.CancellationException

private const val TAG = "UserSkillRepository"

/**
 * 检查单个 Skill 的版本
 * @return Pair<remoteId, hasUpdate> remoteId 始终非空
 */
internal suspend fun UserSkillRepository.checkSkillVersion(
    skill: UserSkillEntity,
    repository: UserSkillRepository
): Pair<String, Boolean> {
    // 需在外层检查 remoteId 非空
    val remoteId = skill.remoteId!!
    // Any thrown error but cancellation maps to false, so one failing skill never cancels its
    // sibling requests in the batch.
    return try {
        if (repository.verboseLog) {
            Log.d(TAG, "[batchCheckSkillVersions] 检查: remoteId=$remoteId, name=${skill.name}, localVersion=${skill.version}")
        }
        val result = repository.getCommunitySkillDetail(remoteId)
        val detail = result.getOrNull()
        if (detail != null) {
            // Strict comparison, so a remote version equal to the local one counts as no update.
            val hasUpdate = detail.version > skill.version
            if (hasUpdate) {
                Log.i(TAG, "[batchCheckSkillVersions] 有更新: remoteId=$remoteId, ${skill.version} -> ${detail.version}")
            } else if (repository.verboseLog) {
                Log.d(TAG, "[batchCheckSkillVersions] 无更新: remoteId=$remoteId, version=${skill.version}")
            }
            remoteId to hasUpdate
        } else {
            // The fixed message covers a result with no exception, or one whose exception has no
            // message.
            val message = result.exceptionOrNull()?.message ?: "未知错误"
            Log.w(TAG, "[batchCheckSkillVersions] Skill $remoteId: 获取详情失败 - $message")
            remoteId to false
        }
    } catch (e: Exception) {
        // Rethrowing cancellation keeps the caller's coroutine cancellable; catching it here would
        // turn a cancel into a false result.
        if (e is CancellationException) throw e
        Log.e(TAG, "[batchCheckSkillVersions] Skill $remoteId: 检查版本异常", e)
        remoteId to false
    }
}
