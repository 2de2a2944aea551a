/*
 * Keeps user skills in a local DAO-backed store and exchanges them with a community backend. Local
 * reads and writes pass straight through to UserSkillDao. Each network method builds a request DTO
 * stamped with this device's id, calls BackendClient, and turns HTTP errors, envelope errors and
 * exceptions into a failed Result instead of throwing. Publishing only submits a skill for review.
 * syncPendingSkillReviews later polls the review outcomes and rewrites the matching local rows,
 * while importSkillFromCommunity fetches a skill's detail, compares versions, and inserts or
 * overwrites a local copy. In debuggable builds every call also logs its request body and an
 * equivalent curl command.
 */
package com.fenmerel.screenpal_android.data.repository

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.google.gson.Gson
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.room.UserSkillDao
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.DeleteSkillRequest
import com.fenmerel.screenpal_android.network.dto.DeleteSkillResult
import com.fenmerel.screenpal_android.network.dto.ImportSkillRequest
import com.fenmerel.screenpal_android.network.dto.LikeSkillRequest
import com.fenmerel.screenpal_android.network.dto.LikeSkillResult
import com.fenmerel.screenpal_android.network.dto.ReviewStatusRequest
import com.fenmerel.screenpal_android.network.dto.SkillDetailRequest
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.network.dto.SkillFeedRequest
import com.fenmerel.screenpal_android.network.dto.SkillFeedResult
import com.fenmerel.screenpal_android.network.dto.SubmitSkillReviewResult
import com.fenmerel.screenpal_android.network.dto.UploadSkillRequest
import com.fenmerel.screenpal_android.util.DeviceUtils
import java.net.URLEncoder
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * backendClient defaults to null, so a repository built without one still serves the local DAO
 * methods. Every community call then returns a failed Result, and batchCheckSkillVersions reports
 * no updates.
 */
class UserSkillRepository(
    private val dao: UserSkillDao,
    private val context: Context,
    private val backendClient: BackendClient? = null
) {
    /**
     * Shared by the debug logging and by the JSON columns: it parses allowedTools, tags and
     * targetApps when publishing and serialises them again when importing.
     */
    private val gson = Gson()
    /**
     * Computed on first use, then reused for every request DTO and the debug curl query string.
     */
    private val deviceId: String by lazy { DeviceUtils.getDeviceId(context) }
    internal val prefsRepo = PreferencesRepository(context)

    // Request/response bodies and curl commands are only logged in debuggable builds
    internal val verboseLog: Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        private const val TAG = "UserSkillRepository"
    }

    /**
     * Unlike getAllSkillsList, this hands back the DAO's Flow instead of a one-shot list.
     */
    fun getAllSkills(): Flow<List<UserSkillEntity>> = dao.getAllSkills()

    /**
     * A one-shot snapshot. syncPendingSkillReviews reads the same list through the dao directly
     * and filters it in memory.
     */
    suspend fun getAllSkillsList(): List<UserSkillEntity> = dao.getAllSkillsList()

    suspend fun getSkillById(id: String): UserSkillEntity? = dao.getSkillById(id)

    /**
     * importSkillFromCommunity uses the same DAO lookup to decide between overwriting an existing
     * row and inserting a new one.
     */
    suspend fun getSkillByRemoteId(remoteId: String): UserSkillEntity? = dao.getSkillByRemoteId(remoteId)

    /**
     * These local writes make no backend call. Deleting a row here leaves any published cloud copy
     * in place; deleteCloudSkill removes that separately.
     */
    suspend fun insertSkill(skill: UserSkillEntity) = dao.insertSkill(skill)

    suspend fun updateSkill(skill: UserSkillEntity) = dao.updateSkill(skill)

    suspend fun deleteSkill(id: String) = dao.deleteSkillById(id)

    suspend fun getSkillsForApp(packageName: String): List<UserSkillEntity> = dao.getSkillsForApp(packageName)

    /**
     * Submits the skill for review instead of publishing it directly, and writes nothing locally.
     * syncPendingSkillReviews only polls rows whose reviewStatus is PENDING and whose reviewId is
     * non-blank, so those fields must be stored from the returned reviewId and status for the
     * outcome to ever be applied.
     */
    suspend fun publishSkillToCommunity(skill: UserSkillEntity): Result<SubmitSkillReviewResult> {
        return try {
            if (backendClient == null) {
                Log.e(TAG, "[uploadSkill] BackendClient is null, cannot upload skill")
                return Result.failure(Exception("BackendClient 未初始化"))
            }

            // Parsing never throws here: malformed or empty targetApps becomes an empty map. The
            // array form maps each package to itself, so ["com.a"] is sent as {com.a=com.a}.
            val targetAppsMap = parseTargetAppsToMap(skill.targetApps)
            val targetApps = targetAppsMap.keys.toList()
            // A value that isn't a JSON string array becomes an empty list, so a broken
            // allowedTools or tags column doesn't block the upload.
            val allowedTools = parseJsonArray(skill.allowedTools)
            val tags = parseJsonArray(skill.tags)

            // The type depends only on whether any target app parsed. "{}", "[]" or unparseable
            // JSON give TASK, while {"com.x":"X"} gives APP.
            val type = if (targetApps.isNotEmpty()) "APP" else "TASK"

            // A remote id is sent only for a skill already marked published. An unpublished row
            // that carries a remoteId is submitted without one, so the submission counts as new. A
            // non-null skillId also switches the log action to the update wording.
            val remoteIdToUpdate = if (skill.isPublished) skill.remoteId else null
            // An instructionSets value that is blank or exactly "[]" is sent as null. isPublic
            // is always true in the submission.
            val request = UploadSkillRequest(
                deviceId = deviceId,
                name = skill.name,
                description = skill.description,
                version = skill.version,
                type = type,
                targetApps = targetAppsMap,
                instruction = skill.instruction,
                allowedTools = allowedTools,
                tags = tags,
                userPathTree = null,
                instructionSets = skill.instructionSets.takeIf { it.isNotBlank() && it != "[]" },
                isPublic = true,
                localId = skill.id,
                skillId = remoteIdToUpdate
            )

            val action = if (remoteIdToUpdate != null) "更新" else "上传"

            Log.i(
                TAG,
                "[uploadSkill] $action: localId=${skill.id}, remoteId=${remoteIdToUpdate ?: "-"}, localVersion=${skill.version}, type=$type, targetApps=${targetAppsMap.size}"
            )

            if (verboseLog) {
                Log.d(TAG, "[uploadSkill] 请求体: ${gson.toJson(request)}")
                Log.d(TAG, "[uploadSkill] curl:\n${generateCurlCommand("POST", "community/skills/review/submit", request)}")
            }

            // Network and serialisation exceptions from this suspend call reach the outer catch
            // and come back as a failed Result.
            val response = backendClient.submitSkillReview(request)

            Log.d(TAG, "[uploadSkill] 响应状态: code=${response.code()}, isSuccessful=${response.isSuccessful()}")

            // Success needs two layers: an HTTP 2xx with a body, then an envelope code of exactly
            // 200 with non-null data. A 2xx with a different envelope code fails with the server's
            // message or a fixed fallback.
            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d(TAG, "[uploadSkill] 响应体: code=${apiResponse.code}, message=${apiResponse.message}")
                if (verboseLog) {
                    Log.d(TAG, "[uploadSkill] 响应数据: ${gson.toJson(apiResponse.data)}")
                }
                if (apiResponse.code == 200 && apiResponse.data != null) {
                    val resultSubmit = apiResponse.data
                    Log.i(TAG, "[uploadSkill] 已提交审核: reviewId=${resultSubmit.reviewId}, status=${resultSubmit.status}")
                    Result.success(resultSubmit)
                } else {
                    Log.e(TAG, "[uploadSkill] 上传失败: code=${apiResponse.code}, message=${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "上传失败"))
                }
            } else {
                // The error body is read only for the log. The failure message carries the HTTP
                // code and reason phrase.
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "[uploadSkill] HTTP 请求失败: code=${response.code()}, message=${response.message()}")
                Log.e(TAG, "[uploadSkill] 错误响应体: $errorBody")
                Result.failure(Exception("上传失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            // Every exception caught here, including one thrown while building the log text, is
            // returned as a failure instead of propagating to the caller.
            Log.e(TAG, "[uploadSkill] 异常", e)
            Result.failure(e)
        }
    }

    /**
     * Polls the backend once for every locally pending review and folds each returned outcome into
     * the matching row. A pending review the backend leaves out of its list keeps its row
     * unchanged and is asked about again on the next call.
     */
    suspend fun syncPendingSkillReviews(): Result<Unit> {
        return try {
            if (backendClient == null) {
                Log.w(TAG, "[syncSkillReview] BackendClient is null, cannot sync review status")
                return Result.failure(Exception("BackendClient 未初始化"))
            }

            val localSkills = dao.getAllSkillsList()
            // Only rows whose reviewStatus is exactly "PENDING" and whose reviewId is non-blank
            // are polled. When there are none, the method succeeds without any request.
            val pending = localSkills.filter { it.reviewStatus == "PENDING" && !it.reviewId.isNullOrBlank() }
            if (pending.isEmpty()) return Result.success(Unit)

            // The filter above has already dropped null ids, so this keeps one id per pending row,
            // in the same order.
            val reviewIds = pending.mapNotNull { it.reviewId }
            val request = ReviewStatusRequest(deviceId = deviceId, reviewIds = reviewIds)
            Log.i(TAG, "[syncSkillReview] 开始同步: pending=${pending.size}")
            if (verboseLog) {
                Log.d(TAG, "[syncSkillReview] 请求体: ${gson.toJson(request)}")
                Log.d(TAG, "[syncSkillReview] curl:\n${generateCurlCommand("POST", "community/skills/review/status", request)}")
            }

            val response = backendClient.getSkillReviewStatus(request)
            Log.d(TAG, "[syncSkillReview] 响应状态: code=${response.code()}, isSuccessful=${response.isSuccessful()}")

            // HTTP failures return early here, so the code below can rely on a body being present.
            if (!response.isSuccessful || response.body() == null) {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "[syncSkillReview] HTTP 请求失败: code=${response.code()}, message=${response.message()}")
                Log.e(TAG, "[syncSkillReview] 错误响应体: $errorBody")
                return Result.failure(Exception("同步失败: ${response.code()} ${response.message()}"))
            }

            val apiResponse = response.body()!!
            // A 2xx body with an envelope code other than 200, or null data, fails without
            // touching any row.
            if (apiResponse.code != 200 || apiResponse.data == null) {
                Log.e(TAG, "[syncSkillReview] 业务失败: code=${apiResponse.code}, message=${apiResponse.message}")
                return Result.failure(Exception(apiResponse.message ?: "同步失败"))
            }

            // One timestamp is shared by every row written in this pass. It also fills
            // reviewUpdatedAt whenever an item carries no updatedAt of its own.
            val now = System.currentTimeMillis()
            apiResponse.data.list.forEach { item ->
                val exist = pending.firstOrNull { it.reviewId == item.reviewId } ?: return@forEach
                // Uppercasing makes the match case-insensitive, so "approved" takes the approval
                // branch. Unrecognised statuses reach the else branch and are stored with their
                // original casing.
                val newStatus = item.status.uppercase()
                when (newStatus) {
                    "PENDING" -> {
                        // Still pending: only the timestamps move, and the existing reviewMessage
                        // is left as it was.
                        dao.updateSkill(
                            exist.copy(
                                reviewStatus = "PENDING",
                                reviewUpdatedAt = item.updatedAt ?: now,
                                updatedAt = now
                            )
                        )
                    }

                    "REJECTED" -> {
                        // The row leaves the polled set because its status is no longer PENDING.
                        // Its reviewId is kept, and the server message is stored alongside it.
                        dao.updateSkill(
                            exist.copy(
                                reviewStatus = "REJECTED",
                                reviewMessage = item.message,
                                reviewUpdatedAt = item.updatedAt ?: now,
                                updatedAt = now
                            )
                        )
                    }

                    "APPROVED" -> {
                        val approvedRemoteId = item.remoteId
                        val approvedVersion = item.version
                        // Without a remote id and version the approval can't be applied yet, keep it pending
                        if (approvedRemoteId.isNullOrBlank() || approvedVersion == null) {
                            dao.updateSkill(
                                exist.copy(
                                    reviewStatus = "PENDING",
                                    reviewUpdatedAt = item.updatedAt ?: now,
                                    updatedAt = now
                                )
                            )
                        } else {
                            // Adopts the server's version and remote id and marks the skill
                            // published and imported. It clears every review field, so the row
                            // stops being polled. Because isPublished becomes true, a later
                            // publishSkillToCommunity sends this remoteId as an update, and
                            // batchCheckSkillVersions starts checking the row.
                            dao.updateSkill(
                                exist.copy(
                                    version = approvedVersion,
                                    isPublished = true,
                                    remoteId = approvedRemoteId,
                                    isImported = true,
                                    reviewStatus = null,
                                    reviewId = null,
                                    reviewMessage = null,
                                    reviewUpdatedAt = item.updatedAt ?: now,
                                    updatedAt = now
                                )
                            )
                        }
                    }

                    else -> {
                        // Any casing of PENDING was handled above, so the stored value here can
                        // never equal "PENDING". Such rows therefore drop out of later polls.
                        dao.updateSkill(
                            exist.copy(
                                reviewStatus = item.status,
                                reviewMessage = item.message,
                                reviewUpdatedAt = item.updatedAt ?: now,
                                updatedAt = now
                            )
                        )
                    }
                }
            }
            // Success means the batch was applied; it does not mean every item matched a row. An
            // exception from one update ends the loop, and the remaining items are not written.
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "[syncSkillReview] 异常", e)
            Result.failure(e)
        }
    }

    /**
     * Removes only the remote copy and leaves the local row untouched. skillId goes into the
     * request unchanged, and the success data reports the remoteId the server deleted.
     */
    suspend fun deleteCloudSkill(skillId: String): Result<DeleteSkillResult> {
        return try {
            if (backendClient == null) {
                Log.w(TAG, "BackendClient is null, cannot delete cloud skill")
                return Result.failure(Exception("BackendClient 未初始化"))
            }

            // Only the device id and skill id are sent; no local state is read or written here.
            val request = DeleteSkillRequest(
                deviceId = deviceId,
                skillId = skillId
            )

            Log.i(TAG, "[deleteCloudSkill] 请求: skillId=$skillId")
            if (verboseLog) {
                Log.d(TAG, "[deleteCloudSkill] 请求体: ${gson.toJson(request)}")
                Log.d(TAG, "[deleteCloudSkill] curl:\n${generateCurlCommand("POST", "community/skills/delete", request)}")
            }

            // Uses the same two-layer success check as the other calls: HTTP 2xx with a body, then
            // envelope code 200 with non-null data.
            val response = backendClient.deleteSkill(request)

            Log.d(TAG, "[deleteCloudSkill] 响应状态: code=${response.code()}, isSuccessful=${response.isSuccessful()}")

            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d(TAG, "[deleteCloudSkill] 响应体: code=${apiResponse.code}, message=${apiResponse.message}")
                if (verboseLog) {
                    Log.d(TAG, "[deleteCloudSkill] 响应数据: ${gson.toJson(apiResponse.data)}")
                }

                if (apiResponse.code == 200 && apiResponse.data != null) {
                    val deleteResult = apiResponse.data
                    Log.i(TAG, "[deleteCloudSkill] 删除成功: remoteId=${deleteResult.remoteId}")
                    Result.success(deleteResult)
                } else {
                    Log.e(TAG, "[deleteCloudSkill] 删除失败: code=${apiResponse.code}, message=${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "删除失败"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "[deleteCloudSkill] HTTP 请求失败: code=${response.code()}, message=${response.message()}")
                Log.e(TAG, "[deleteCloudSkill] 错误响应体: $errorBody")
                Result.failure(Exception("删除失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[deleteCloudSkill] 异常", e)
            Result.failure(e)
        }
    }

    /**
     * Page numbers and sizes are passed through without validation. The null filters stay null in
     * the request. A null sort becomes "hot" both in the request and in the logged curl, so the
     * two stay consistent.
     */
    suspend fun getCommunitySkillFeed(
        page: Int = 1,
        pageSize: Int = 20,
        keyword: String? = null,
        sort: String? = null,
        targetApp: String? = null,
        authorDeviceId: String? = null,
        tags: String? = null
    ): Result<SkillFeedResult> {
        return try {
            if (backendClient == null) {
                Log.e(TAG, "BackendClient is null, cannot get skill feed")
                return Result.failure(Exception("BackendClient 未初始化"))
            }

            val request = SkillFeedRequest(
                deviceId = deviceId,
                page = page,
                pageSize = pageSize,
                keyword = keyword,
                sort = sort ?: "hot",
                targetApp = targetApp,
                authorDeviceId = authorDeviceId,
                tags = tags
            )

            Log.i(TAG, "[getCommunitySkillFeed] 请求: page=$page, pageSize=$pageSize, sort=${request.sort}, keyword=${request.keyword}, targetApp=${request.targetApp}, tags=${request.tags}")
            if (verboseLog) {
                Log.d(TAG, "[getCommunitySkillFeed] 请求体/参数: ${gson.toJson(request)}")
                // For this endpoint the debug command is built as a GET with URL-encoded query
                // parameters instead of a JSON body.
                Log.d(TAG, "[getCommunitySkillFeed] curl:\n${generateGetCurlCommand("community/skills/feed", deviceId, page, pageSize, keyword, sort ?: "hot", targetApp, authorDeviceId, tags)}")
            }

            val response = backendClient.getSkillFeed(request)

            Log.d(TAG, "[getCommunitySkillFeed] 响应状态: code=${response.code()}, isSuccessful=${response.isSuccessful()}")

            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d(TAG, "[getCommunitySkillFeed] 响应体: code=${apiResponse.code}, message=${apiResponse.message}")

                if (apiResponse.code == 200 && apiResponse.data != null) {
                    val feedResult = apiResponse.data
                    // The log reports the total count, the hasMore flag and the number of items in
                    // this page.
                    Log.i(TAG, "[getCommunitySkillFeed] 成功: total=${feedResult.total}, hasMore=${feedResult.hasMore}, listSize=${feedResult.list.size}")
                    if (verboseLog) {
                        Log.d(TAG, "[getCommunitySkillFeed] 响应数据: ${gson.toJson(feedResult)}")
                    }
                    Result.success(feedResult)
                } else {
                    Log.e(TAG, "[getCommunitySkillFeed] 获取列表失败: code=${apiResponse.code}, message=${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "获取列表失败"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "[getCommunitySkillFeed] HTTP 请求失败: code=${response.code()}, message=${response.message()}")
                Log.e(TAG, "[getCommunitySkillFeed] 错误响应体: $errorBody")
                Result.failure(Exception("获取列表失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[getCommunitySkillFeed] 异常", e)
            Result.failure(e)
        }
    }

    /**
     * Fetches one community skill by remote id. importSkillFromCommunity and
     * batchCheckSkillVersions both rely on it, so its failures show up there as a failed import or
     * as no update being reported.
     */
    suspend fun getCommunitySkillDetail(remoteId: String): Result<SkillDetailResult> {
        return try {
            if (backendClient == null) {
                Log.e(TAG, "BackendClient is null, cannot get skill detail")
                return Result.failure(Exception("BackendClient 未初始化"))
            }

            val request = SkillDetailRequest(deviceId = deviceId, skillId = remoteId)

            Log.i(TAG, "[getCommunitySkillDetail] 请求: remoteId=$remoteId")
            if (verboseLog) {
                Log.d(TAG, "[getCommunitySkillDetail] 请求体: ${gson.toJson(request)}")
                Log.d(TAG, "[getCommunitySkillDetail] curl:\n${generateCurlCommand("POST", "community/skills/details", request)}")
            }

            val response = backendClient.getSkillDetail(request)

            Log.d(TAG, "[getCommunitySkillDetail] 响应状态: code=${response.code()}, isSuccessful=${response.isSuccessful()}")

            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d(TAG, "[getCommunitySkillDetail] 响应体: code=${apiResponse.code}, message=${apiResponse.message}")

                if (apiResponse.code == 200 && apiResponse.data != null) {
                    val detail = apiResponse.data
                    // A null targetApps in the detail is logged as 0 apps and does not fail the
                    // call.
                    Log.i(TAG, "[getCommunitySkillDetail] 成功: remoteId=${detail.remoteId}, version=${detail.version}, like=${detail.likeCount}, import=${detail.importCount}, targetApps=${detail.targetApps?.size ?: 0}")
                    if (verboseLog) {
                        Log.d(TAG, "[getCommunitySkillDetail] 响应数据: ${gson.toJson(detail)}")
                    }
                    Result.success(detail)
                } else {
                    Log.e(TAG, "[getCommunitySkillDetail] 获取详情失败: code=${apiResponse.code}, message=${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "获取详情失败"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "[getCommunitySkillDetail] HTTP 请求失败: code=${response.code()}, message=${response.message()}")
                Log.e(TAG, "[getCommunitySkillDetail] 错误响应体: $errorBody")
                Result.failure(Exception("获取详情失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[getCommunitySkillDetail] 异常", e)
            Result.failure(e)
        }
    }

    /**
     * action is passed through as given, without checking it against known values. No local row
     * changes; the result carries the server's isLiked and likeCount.
     */
    suspend fun likeSkill(
        skillId: String,
        action: String
    ): Result<LikeSkillResult> {
        return try {
            if (backendClient == null) {
                Log.w(TAG, "BackendClient is null, cannot like skill")
                return Result.failure(Exception("BackendClient 未初始化"))
            }

            val request = LikeSkillRequest(
                deviceId = deviceId,
                skillId = skillId,
                action = action
            )

            Log.i(TAG, "[likeSkill] 请求: skillId=$skillId, action=$action")
            if (verboseLog) {
                Log.d(TAG, "[likeSkill] 请求体: ${gson.toJson(request)}")
                Log.d(TAG, "[likeSkill] curl:\n${generateCurlCommand("POST", "community/skills/like", request)}")
            }

            val response = backendClient.likeSkill(request)

            Log.d(TAG, "[likeSkill] 响应状态: code=${response.code()}, isSuccessful=${response.isSuccessful()}")

            if (response.isSuccessful && response.body() != null) {
                val apiResponse = response.body()!!
                Log.d(TAG, "[likeSkill] 响应体: code=${apiResponse.code}, message=${apiResponse.message}")
                if (verboseLog) {
                    Log.d(TAG, "[likeSkill] 响应数据: ${gson.toJson(apiResponse.data)}")
                }

                if (apiResponse.code == 200 && apiResponse.data != null) {
                    val likeResult = apiResponse.data
                    Log.i(TAG, "[likeSkill] 操作成功: isLiked=${likeResult.isLiked}, likeCount=${likeResult.likeCount}")
                    Result.success(likeResult)
                } else {
                    Log.e(TAG, "[likeSkill] 操作失败: code=${apiResponse.code}, message=${apiResponse.message}")
                    Result.failure(Exception(apiResponse.message ?: "操作失败"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "[likeSkill] HTTP 请求失败: code=${response.code()}, message=${response.message()}")
                Log.e(TAG, "[likeSkill] 错误响应体: $errorBody")
                Result.failure(Exception("操作失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[likeSkill] 异常", e)
            Result.failure(e)
        }
    }

    /**
     * Runs in order: fetch the detail, look up a local row by the detail's remote id, refuse
     * unless the cloud version is newer, write the row, then report the import on a best-effort
     * basis. The Result holds exactly the entity that was written.
     */
    suspend fun importSkillFromCommunity(remoteId: String): Result<UserSkillEntity> {
        return try {
            Log.i(TAG, "[importSkillFromCommunity] 开始: remoteId=$remoteId")

            // A failed detail fetch, including one caused by a null backendClient, ends the import
            // before any database access. The underlying message is embedded in the returned
            // failure.
            val detailResult = getCommunitySkillDetail(remoteId)
            val skillDetail = detailResult.getOrNull()
                ?: return Result.failure(Exception("获取 Skill 详情失败: ${detailResult.exceptionOrNull()?.message}"))

            val detailRemoteId = skillDetail.remoteId
            // The lookup uses the remote id from the detail response, not the argument, so it
            // matches the id the server reports.
            val localSkill = dao.getSkillByRemoteId(detailRemoteId)

            if (localSkill != null) {
                Log.i(TAG, "[importSkillFromCommunity] 本地已存在: localVersion=${localSkill.version}, cloudVersion=${skillDetail.version}")

                val cloudVersion = skillDetail.version
                val localVersion = localSkill.version

                // Both "nothing to do" outcomes come back as failures with distinct messages. For
                // example, local 3 and cloud 3 fail as already latest, local 4 and cloud 3 fail as
                // local newer, and only a higher cloud version, such as 3 then 4, goes on to the
                // write.
                if (cloudVersion <= localVersion) {
                    if (cloudVersion == localVersion) {
                        Log.i(TAG, "[importSkillFromCommunity] 无需更新: 已是最新($cloudVersion)")
                        return Result.failure(Exception("该技能已导入，且版本已是最新（版本 $cloudVersion）"))
                    } else {
                        Log.w(TAG, "[importSkillFromCommunity] 本地版本($localVersion) > 云端版本($cloudVersion)，本地已是最新")
                        return Result.failure(Exception("本地版本($localVersion)已高于云端版本($cloudVersion)，无需更新"))
                    }
                }

                Log.i(TAG, "[importSkillFromCommunity] 需要更新: $localVersion -> $cloudVersion")
            } else {
                Log.i(TAG, "[importSkillFromCommunity] 本地不存在该技能，将新建导入")
            }

            // Only the author's own copy is marked published. That flag is what later lets
            // publishSkillToCommunity send the remoteId as an update, while other users' imports
            // stay unpublished.
            val isAuthor = skillDetail.isAuthor

            // A fresh import uses the remote id as its local primary key. An update keeps the
            // existing local id, so the row is overwritten in place.
            val localSkillId = localSkill?.id ?: detailRemoteId

            // The row is rebuilt entirely from the detail. Fields not named here, such as the
            // review fields, take the constructor's defaults even on update. Null or empty
            // targetApps becomes "{}", null allowedTools and tags become "[]", and null
            // instructionSets becomes "[]". Only createdAt survives from the old row.
            val importedSkill = UserSkillEntity(
                id = localSkillId,
                name = skillDetail.name,
                description = skillDetail.description,
                targetApps = skillDetail.targetApps?.takeIf { it.isNotEmpty() }?.let { gson.toJson(it) } ?: "{}",
                targetApps2 = skillDetail.targetApps?.takeIf { it.isNotEmpty() }?.let { gson.toJson(it) } ?: "{}",
                instruction = skillDetail.instruction,
                allowedTools = gson.toJson(skillDetail.allowedTools ?: emptyList<String>()),
                instructionSets = skillDetail.instructionSets ?: "[]",
                version = skillDetail.version,
                sourceDevice = "${skillDetail.authorName ?: "未知作者"} (社区)",
                tags = gson.toJson(skillDetail.tags ?: emptyList<String>()),
                isPublished = isAuthor,
                remoteId = detailRemoteId,
                isImported = true,
                createdAt = localSkill?.createdAt ?: System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )

            // The update-or-insert choice follows the lookup above, not any check on the DAO call
            // itself.
            if (localSkill != null) {
                Log.i(TAG, "[importSkillFromCommunity] 更新本地: id=$localSkillId, ${localSkill.version} -> ${skillDetail.version}")
                dao.updateSkill(importedSkill)
            } else {
                Log.i(TAG, "[importSkillFromCommunity] 新建导入: id=$localSkillId, version=${skillDetail.version}")
                dao.insertSkill(importedSkill)
            }

            // Reporting the import is best effort; failures don't affect the local result
            if (backendClient != null) {
                try {
                    // The report sends the remoteId argument. An error envelope, an HTTP failure
                    // or an exception is only logged as a warning, and the already-written local
                    // row and the success result stand.
                    val importRequest = ImportSkillRequest(
                        deviceId = deviceId,
                        skillId = remoteId
                    )

                    if (verboseLog) {
                        Log.d(TAG, "[importSkill] 上报导入记录: ${gson.toJson(importRequest)}")
                        Log.d(TAG, "[importSkill] curl:\n${generateCurlCommand("POST", "community/skills/import", importRequest)}")
                    }

                    val importResponse = backendClient.importSkill(importRequest)

                    Log.d(TAG, "[importSkill] 响应状态: code=${importResponse.code()}, isSuccessful=${importResponse.isSuccessful()}")

                    if (importResponse.isSuccessful && importResponse.body() != null) {
                        val apiResponse = importResponse.body()!!
                        if (apiResponse.code == 200) {
                            Log.d(TAG, "[importSkill] 上报导入记录成功")
                        } else {
                            Log.w(TAG, "[importSkill] 上报导入记录失败: code=${apiResponse.code}, message=${apiResponse.message}")
                        }
                    } else {
                        val errorBody = importResponse.errorBody()?.string()
                        Log.w(TAG, "[importSkill] HTTP 请求失败: code=${importResponse.code()}, message=${importResponse.message()}")
                        Log.w(TAG, "[importSkill] 错误响应体: $errorBody")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "[importSkill] 上报导入记录异常", e)
                }
            }

            Log.i(TAG, "[importSkillFromCommunity] ${if (localSkill != null) "更新" else "导入"} 成功: localId=${importedSkill.id}, remoteId=$remoteId, version=${importedSkill.version}")
            // Returned even when the import report failed, because the local write has already
            // happened.
            Result.success(importedSkill)
        } catch (e: Exception) {
            Log.e(TAG, "[importSkillFromCommunity] 异常", e)
            Result.failure(e)
        }
    }

    /**
     * Returns a map from local id to true for each skill whose cloud version is greater than its
     * local one. Skills that are up to date, fail to fetch, or weren't checked are absent instead
     * of mapped to false, so callers should test for presence. One detail request is made per
     * checked skill, all launched together.
     */
    suspend fun batchCheckSkillVersions(importedSkills: List<UserSkillEntity>): Map<String, Boolean> {
        val result = mutableMapOf<String, Boolean>()

        // Only rows that are imported and have a remote id are checked. An empty selection returns
        // an empty map without any request.
        val skillsNeedCheck = importedSkills.filter { it.isImported && it.remoteId != null }
        if (skillsNeedCheck.isEmpty()) {
            Log.d(TAG, "[batchCheckSkillVersions] 没有需要检查的 skill")
            return emptyMap()
        }

        Log.i(TAG, "[batchCheckSkillVersions] 开始检查: count=${skillsNeedCheck.size}")

        // coroutineScope returns only after every launched child finishes, so the map is complete
        // when it is logged and returned. The children may run on several threads, depending on
        // the caller's dispatcher, which is why the map write is synchronized.
        coroutineScope {
            skillsNeedCheck.forEach { localSkill ->
                launch {
                    try {
                        // The non-null assertion relies on the filter above, which dropped rows
                        // without a remote id.
                        val detailResult = getCommunitySkillDetail(localSkill.remoteId!!)
                        val detail = detailResult.getOrNull()

                        // For example, local 2 with cloud 3 adds an entry. Local 3 with cloud 3,
                        // or a failed fetch that gives a null detail, adds nothing.
                        if (detail != null && detail.version > localSkill.version) {
                            synchronized(result) {
                                result[localSkill.id] = true
                            }
                            Log.d(TAG, "[batchCheckSkillVersions] 发现更新: remoteId=${localSkill.remoteId}, localVersion=${localSkill.version}, cloudVersion=${detail.version}")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "[batchCheckSkillVersions] 检查失败: remoteId=${localSkill.remoteId}, error=${e.message}")
                    }
                }
            }
        }

        // Only true values are ever stored, so hasUpdate equals the map's size.
        Log.i(TAG, "[batchCheckSkillVersions] 完成: total=${skillsNeedCheck.size}, hasUpdate=${result.count { it.value }}")
        return result
    }

    /**
     * Returns the elements of a JSON string array, so ["a","b"] gives [a, b]. Any parse failure,
     * or input that isn't such an array, yields an empty list instead of an error.
     */
    private fun parseJsonArray(json: String): List<String> {
        return try {
            gson.fromJson(json, Array<String>::class.java).toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // targetApps is stored either as a {packageName: appName} object or as an array of package names
    private fun parseTargetAppsToPackageList(json: String): List<String> {
        return try {
            if (json.isBlank() || json == "[]" || json == "{}") return emptyList()

            val packageNameToAppNameMap = try {
                gson.fromJson(json, Map::class.java) as? Map<*, *>
            } catch (e: Exception) {
                null
            }

            if (packageNameToAppNameMap != null && packageNameToAppNameMap.isNotEmpty()) {
                packageNameToAppNameMap.keys.map { it.toString() }
            } else {
                gson.fromJson(json, Array<String>::class.java).toList()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse targetApps to package list: $json", e)
            emptyList()
        }
    }

    /**
     * The object form keeps its pairs, so {"com.a":"A"} gives {com.a=A}, while the array form maps
     * each entry to itself. Blank input, "[]" and "{}" return an empty map before any parsing.
     */
    private fun parseTargetAppsToMap(json: String): Map<String, String> {
        return try {
            if (json.isBlank() || json == "[]" || json == "{}") return emptyMap()

            // The object parse is tried first and its exception is swallowed, so array input falls
            // through to the array parse below.
            val packageNameToAppNameMap = try {
                gson.fromJson(json, Map::class.java) as? Map<*, *>
            } catch (e: Exception) {
                null
            }

            if (packageNameToAppNameMap != null && packageNameToAppNameMap.isNotEmpty()) {
                // Keys and values are converted with toString, so a non-string value appears in
                // its Gson-parsed form; for example, the number 1 becomes "1.0".
                packageNameToAppNameMap.entries.associate { it.key.toString() to it.value.toString() }
            } else {
                gson.fromJson(json, Array<String>::class.java).toList().associateWith { it }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse targetApps to map: $json", e)
            emptyMap()
        }
    }

    // Builds a curl command equivalent to the request, for debugging
    private fun generateCurlCommand(method: String, path: String, requestBody: Any): String {
        val json = gson.toJson(requestBody)
        // The base URL comes from getCurlBaseUrl, run with runBlocking because this helper isn't
        // suspending. Any exception falls back to a fixed default base URL.
        val baseUrl = try {
            runBlocking { getCurlBaseUrl() }
        } catch (e: Exception) {
            "https://backend.example/api"
        }
        // Exactly one slash joins base and path: "…/api/" gives "…/api/community/skills/like", and
        // "…/api" gives the same.
        val fullUrl = if (baseUrl.endsWith("/")) "${baseUrl}${path}" else "${baseUrl}/${path}"
        // Backslashes are escaped first, so the escapes added for $, backtick and double quote
        // aren't doubled. The body then fits inside a double-quoted shell argument; for example,
        // {"a":"x"} becomes {\"a\":\"x\"}.
        val escapedJson = json.replace("\\", "\\\\").replace("$", "\\$").replace("`", "\\`").replace("\"", "\\\"")
        return "curl -X $method \"$fullUrl\" \\\n  -H \"Content-Type: application/json\" \\\n  -d \"$escapedJson\""
    }

    /**
     * Mirrors getCommunitySkillFeed's parameters. deviceId, page, pageSize and sort are always
     * emitted; the others appear only when non-null.
     */
    private fun generateGetCurlCommand(
        path: String,
        deviceId: String,
        page: Int = 1,
        pageSize: Int = 20,
        keyword: String? = null,
        sort: String = "hot",
        targetApp: String? = null,
        authorDeviceId: String? = null,
        tags: String? = null
    ): String {
        // Resolves the base URL the same way as generateCurlCommand, with the same fallback on any
        // exception.
        val baseUrl = try {
            runBlocking { getCurlBaseUrl() }
        } catch (e: Exception) {
            "https://backend.example/api"
        }
        val fullUrl = if (baseUrl.endsWith("/")) "${baseUrl}${path}" else "${baseUrl}/${path}"
        val params = mutableListOf<String>()
        params.add("deviceId=${urlEncode(deviceId)}")
        params.add("page=$page")
        params.add("pageSize=$pageSize")
        params.add("sort=${urlEncode(sort)}")
        if (keyword != null) params.add("keyword=${urlEncode(keyword)}")
        if (targetApp != null) params.add("targetApp=${urlEncode(targetApp)}")
        if (authorDeviceId != null) params.add("authorDeviceId=${urlEncode(authorDeviceId)}")
        if (tags != null) params.add("tags=${urlEncode(tags)}")
        // With only the defaults, the query part is deviceId=…&page=1&pageSize=20&sort=hot, joined
        // with & after a single ?.
        return "curl -X GET \"${fullUrl}?${params.joinToString("&")}\""
    }

    private fun urlEncode(value: String): String {
        // Form-style encoding, so a space becomes "+" and "&" becomes "%26". "a b&c" is rendered
        // as "a+b%26c".
        return URLEncoder.encode(value, "UTF-8")
    }

}
