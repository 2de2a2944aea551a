/*
 * Wraps the review backend calls in Kotlin Result values and attaches this device's id to every
 * request. Each public method builds a request DTO and calls BackendClient. A call counts as a
 * success only when the HTTP response is successful, a body is present, body.code is 200 and
 * body.data is non-null. Otherwise it returns a failure carrying body.message or the HTTP status.
 * Thrown exceptions come back as failures instead of propagating. The device id and a Gson
 * instance used for debug logging are both created lazily on first use.
 */
package com.fenmerel.screenpal_android.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.RoleCheckRequest
import com.fenmerel.screenpal_android.network.dto.RoleCheckResult
import com.fenmerel.screenpal_android.network.dto.SkillReviewListRequest
import com.fenmerel.screenpal_android.network.dto.SkillReviewListResult
import com.fenmerel.screenpal_android.network.dto.SkillReviewUpdateRequest
import com.fenmerel.screenpal_android.network.dto.SkillReviewUpdateResult
import com.fenmerel.screenpal_android.util.DeviceUtils

/**
 * 技能审核仓库
 *
 * 封装审核相关 API 调用，统一管理 deviceId 和 Gson 实例。
 */
class SkillReviewRepository(
    private val context: Context,
    private val backendClient: BackendClient
) {
    companion object {
        private const val TAG = "SkillReviewRepository"
    }

    /**
     * serializeNulls makes the logged JSON show null fields explicitly instead of omitting them.
     * This instance only formats log output and never builds the request that is actually sent.
     */
    private val gson by lazy {
        GsonBuilder()
            .serializeNulls()
            .create()
    }

    /**
     * The id is resolved once, on first access, and reused for every request this instance makes.
     * By default, lazy synchronizes that first initialization.
     */
    private val deviceId: String by lazy {
        DeviceUtils.getDeviceId(context)
    }

    /**
     * 检查当前设备的角色信息
     */
    suspend fun checkRoles(roleCodes: List<String>): Result<RoleCheckResult> {
        // Any Exception thrown while building, logging or sending the request becomes
        // Result.failure instead of propagating.
        return try {
            val request = RoleCheckRequest(
                deviceId = deviceId,
                roleCodes = roleCodes
            )
            // The URL is resolved only for this log line; the real call goes through
            // backendClient.checkRoles.
            Log.d(TAG, "[checkRoles] url=${backendClient.resolveUrl("roles/check")} request=${gson.toJson(request)}")
            val response = backendClient.checkRoles(request)
            val body = response.body()
            // The check has two levels. For example, HTTP 200 with body.code 403 takes the
            // bizFailed branch and uses body.message, or the fallback text if message is null.
            // HTTP 500 takes the outer else instead.
            if (response.isSuccessful && body != null) {
                val data = body.data
                if (body.code == 200 && data != null) {
                    Log.d(TAG, "[checkRoles] success httpCode=${response.code()} resp=${gson.toJson(body)}")
                    Result.success(data)
                } else {
                    Log.d(TAG, "[checkRoles] bizFailed httpCode=${response.code()} resp=${gson.toJson(body)}")
                    Result.failure(Exception(body.message ?: "业务失败"))
                }
            } else {
                Log.d(TAG, "[checkRoles] httpFailed code=${response.code()} message=${response.message()} body=${body?.let { gson.toJson(it) }}")
                // For example, a 500 response with status message "Internal Server Error" yields
                // an exception whose text ends in "500 Internal Server Error".
                Result.failure(Exception("请求失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[checkRoles] exception", e)
            Result.failure(e)
        }
    }

    /**
     * 查询技能审核列表
     */
    suspend fun getReviewList(
        page: Int = 1,
        pageSize: Int = 20,
        status: String? = null,
        skillId: String? = null,
        localId: String? = null,
        keyword: String? = null
    ): Result<SkillReviewListResult> {
        // This follows the same success rules as checkRoles but writes no logs. With no arguments
        // it requests page 1 with 20 items and no filters.
        return try {
            val request = SkillReviewListRequest(
                deviceId = deviceId,
                page = page,
                pageSize = pageSize,
                status = status,
                skillId = skillId,
                localId = localId,
                keyword = keyword
            )
            val response = backendClient.getSkillReviewList(request)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val data = body.data
                if (body.code == 200 && data != null) {
                    Result.success(data)
                } else {
                    Result.failure(Exception(body.message ?: "业务失败"))
                }
            } else {
                Result.failure(Exception("请求失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 审核技能
     */
    suspend fun updateReviewStatus(
        reviewId: String,
        status: String,
        message: String? = null
    ): Result<SkillReviewUpdateResult> {
        // 不允许将状态改回 PENDING（"PENDING" 或 "0"）
        if (status == "PENDING" || status == "0") {
            // The status is rejected before the try block, so no request is sent and nothing is
            // logged. The match is exact, so for example "pending" in lower case is not caught
            // here.
            return Result.failure(
                IllegalArgumentException("不允许将状态更新为 PENDING")
            )
        }
        return try {
            val request = SkillReviewUpdateRequest(
                deviceId = deviceId,
                reviewId = reviewId,
                status = status,
                message = message
            )
            Log.d(TAG, "[updateReviewStatus] url=${backendClient.resolveUrl("community/skills/review/update")} request=${gson.toJson(request)}")
            val response = backendClient.updateSkillReview(request)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                val data = body.data
                if (body.code == 200 && data != null) {
                    Log.d(TAG, "[updateReviewStatus] success httpCode=${response.code()} resp=${gson.toJson(body)}")
                    Result.success(data)
                } else {
                    Log.d(TAG, "[updateReviewStatus] bizFailed httpCode=${response.code()} resp=${gson.toJson(body)}")
                    Result.failure(Exception(body.message ?: "业务失败"))
                }
            } else {
                // The error body is read only so it can go into the log line. The returned
                // exception carries just the HTTP code and message.
                val errorBody = response.errorBody()?.string()
                Log.d(TAG, "[updateReviewStatus] httpFailed code=${response.code()} message=${response.message()} errorBody=$errorBody body=${body?.let { gson.toJson(it) }}")
                Result.failure(Exception("请求失败: ${response.code()} ${response.message()}"))
            }
        } catch (e: Exception) {
            // The stack trace is logged at error level before the exception is wrapped and
            // returned.
            Log.e(TAG, "[updateReviewStatus] exception", e)
            Result.failure(e)
        }
    }
}
