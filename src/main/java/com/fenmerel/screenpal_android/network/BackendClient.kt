/*
 * Wraps one Retrofit proxy of ScreenPalBackendApi, built once in init over an OkHttp client, and
 * exposes suspend calls that must run inside a coroutine. The normalized base URL is shared by
 * Retrofit and by resolveUrl. Results are handled in four styles. activate and getStatus log and
 * rethrow. The config and community calls unwrap an envelope whose code must be 200 and whose data
 * must be non-null, otherwise they throw. The upload calls check only HTTP success, and
 * checkAiLimit returns null instead of throwing. The Skill methods hand back the raw Response for
 * the caller to inspect.
 */
package com.fenmerel.screenpal_android.network

import android.content.Context
import android.util.Log
import com.fenmerel.screenpal_android.network.dto.ActivateRequest
import com.fenmerel.screenpal_android.network.dto.ActivateResponse
import com.fenmerel.screenpal_android.network.dto.AiLimitCheckResult
import com.fenmerel.screenpal_android.network.dto.AiUsageReportRequest
import com.fenmerel.screenpal_android.network.dto.CheckUpdateResponse
import com.fenmerel.screenpal_android.network.dto.CommunityApiResponse
import com.fenmerel.screenpal_android.network.dto.DeleteSkillRequest
import com.fenmerel.screenpal_android.network.dto.DeleteSkillResult
import com.fenmerel.screenpal_android.network.dto.FeedResult
import com.fenmerel.screenpal_android.network.dto.ImportRequest
import com.fenmerel.screenpal_android.network.dto.ImportResult
import com.fenmerel.screenpal_android.network.dto.ImportSkillRequest
import com.fenmerel.screenpal_android.network.dto.InitConfigResult
import com.fenmerel.screenpal_android.network.dto.InstructionDetailResult
import com.fenmerel.screenpal_android.network.dto.InteractRequest
import com.fenmerel.screenpal_android.network.dto.InteractResult
import com.fenmerel.screenpal_android.network.dto.LikeSkillRequest
import com.fenmerel.screenpal_android.network.dto.LikeSkillResult
import com.fenmerel.screenpal_android.network.dto.PublishInstructionRequest
import com.fenmerel.screenpal_android.network.dto.PublishResult
import com.fenmerel.screenpal_android.network.dto.RecordRequest
import com.fenmerel.screenpal_android.network.dto.ReviewStatusRequest
import com.fenmerel.screenpal_android.network.dto.ReviewStatusResult
import com.fenmerel.screenpal_android.network.dto.RoleCheckRequest
import com.fenmerel.screenpal_android.network.dto.RoleCheckResult
import com.fenmerel.screenpal_android.network.dto.SkillDetailRequest
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.network.dto.SkillFeedRequest
import com.fenmerel.screenpal_android.network.dto.SkillFeedResult
import com.fenmerel.screenpal_android.network.dto.SkillReviewListRequest
import com.fenmerel.screenpal_android.network.dto.SkillReviewListResult
import com.fenmerel.screenpal_android.network.dto.SkillReviewUpdateRequest
import com.fenmerel.screenpal_android.network.dto.SkillReviewUpdateResult
import com.fenmerel.screenpal_android.network.dto.StatusResponse
import com.fenmerel.screenpal_android.network.dto.SubmitSkillReviewResult
import com.fenmerel.screenpal_android.network.dto.TaskExecutionRecordRequest
import com.fenmerel.screenpal_android.network.dto.TaskExecutionRecordResponse
import com.fenmerel.screenpal_android.network.dto.UploadSkillRequest
import com.fenmerel.screenpal_android.network.dto.UploadSkillResult
import com.fenmerel.screenpal_android.util.ToastUtils
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The context is used only to show a toast when activation returns a non-200 envelope code.
 */
class BackendClient(
    private val context: Context,
    baseUrl: String,
) {
    /**
     * Retrofit rejects a base URL that does not end in "/", so a base ending in "api" becomes
     * "api/" here. This property must stay above the init block, because initializers run in
     * textual order and init reads this value.
     */
    private val baseUrlNormalized: String = ensureTrailingSlash(baseUrl)
    /**
     * Assigned exactly once in init, so every call made through one instance reuses the same
     * OkHttp client and connection pool.
     */
    private val api: ScreenPalBackendApi

    /**
     * Adds at most one slash and does not trim whitespace, so a base that already ends in "/" is
     * returned unchanged.
     */
    private fun ensureTrailingSlash(url: String): String =
        if (url.endsWith("/")) url else "$url/"

    init {
        // The Authorization header is redacted so it stays hidden even if the level is later
        // raised to HEADERS or BODY.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            redactHeader("Authorization")
            // The log level is decided once at construction, so enabling the debug log property
            // for this tag afterwards does not affect an existing client.
            level = if (Log.isLoggable(TAG, Log.DEBUG)) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }
        // Each limit applies to a single phase (connect, read, write), so a slow call can take
        // longer than 30 seconds in total.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Gson turns JSON response bodies into the DTO types named in the API interface. A
        // mismatch there surfaces as an exception from the suspend call.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrlNormalized)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        api = retrofit.create(ScreenPalBackendApi::class.java)
    }

    /** 基于 baseUrl 解析完整地址。 */
    fun resolveUrl(path: String): String {
        // Trims whitespace and removes only one leading slash. For example, with base "x/" the
        // path " /docs/a" gives "x/docs/a", while "//a" gives "x//a".
        val p = path.trim().removePrefix("/")
        return "$baseUrlNormalized$p"
    }

    /**
     * A 2xx response with a body is returned even when its envelope code is not 200. In that case
     * the user sees a toast, so callers must still check the returned code themselves.
     */
    suspend fun activate(mac: String, code: String): ActivateResponse {
        try {
            val response = api.activateDevice(ActivateRequest(mac, code))
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.code != 200) {
                    // Falls back to a fixed Chinese text when the server sends no message.
                    ToastUtils.show(context, body.message ?: "激活失败", 0)
                }
                return body
            }
            Log.e(TAG, "activate failed: ${response.code()} ${response.message()}")
            // This exception is caught by the catch below, so it is logged a second time with its
            // stack trace before reaching the caller.
            throw Exception("激活失败: ${response.code()} ${response.message()}")
        } catch (e: Exception) {
            Log.e(TAG, "activate exception", e)
            throw e
        }
    }

    /**
     * Only HTTP success and a non-null body are checked here. The body's own fields are passed to
     * the caller unexamined.
     */
    suspend fun getStatus(mac: String): StatusResponse {
        try {
            val response = api.getDeviceStatus(mac)
            if (response.isSuccessful && response.body() != null) {
                return response.body()!!
            }
            Log.e(TAG, "getStatus failed: ${response.code()} ${response.message()}")
            throw Exception("获取状态失败: ${response.code()} ${response.message()}")
        } catch (e: Exception) {
            Log.e(TAG, "getStatus exception", e)
            throw e
        }
    }

    /**
     * Unlike activate, failures here are thrown without logging, and the body is not checked for
     * an envelope code.
     */
    suspend fun checkUpdate(versionCode: Int): CheckUpdateResponse {
        val response = api.checkUpdate(versionCode)
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to check update: ${response.code()} ${response.message()}")
        }
        return response.body()!!
    }

    /**
     * 获取后台下发的启动初始化配置
     */
    suspend fun getInitConfig(): InitConfigResult {
        val response = api.getInitConfig()
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to get init config: ${response.code()}")
        }
        val body = response.body()!!
        // HTTP_OK is 200. A 2xx reply carrying code 500, or code 200 with null data, throws here,
        // using the server message when present. Returning data without another null check relies
        // on Kotlin smart-casting the DTO property after the check above.
        if (body.code != HttpURLConnection.HTTP_OK || body.data == null) {
            throw Exception(body.message ?: "Failed to get init config")
        }
        return body.data
    }

    /**
     * 获取后台下发的隐私政策
     */
    suspend fun getPrivacyPolicy(): String {
        // The body is returned as received, with no envelope to unwrap.
        val response = api.getPrivacyPolicy()
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to get privacy policy: ${response.code()}")
        }
        return response.body()!!
    }

    /**
     * 获取后台下发的用户协议
     */
    suspend fun getUserAgreement(): String {
        val response = api.getUserAgreement()
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to get user agreement: ${response.code()}")
        }
        return response.body()!!
    }

    /**
     * 发布指令到社区
     */
    suspend fun publishInstruction(request: PublishInstructionRequest): PublishResult {
        // Uses the same two-stage check as getInitConfig: first the HTTP status, then the envelope
        // code and data.
        val response = api.publishInstruction(request)
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to publish instruction: ${response.code()}")
        }
        val body = response.body()!!
        if (body.code != HttpURLConnection.HTTP_OK || body.data == null) {
            throw Exception(body.message ?: "发布失败")
        }
        return body.data
    }

    /**
     * 获取社区 Feed 列表
     */
    suspend fun getCommunityFeed(
        page: Int,
        pageSize: Int,
        keyword: String? = null,
        sort: String? = null,
    ): FeedResult {
        // The optional keyword and sort are forwarded unchanged, so null values reach the API
        // interface as null.
        val response = api.getCommunityFeed(page, pageSize, keyword, sort)
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to get community feed: ${response.code()}")
        }
        val body = response.body()!!
        if (body.code != HttpURLConnection.HTTP_OK || body.data == null) {
            throw Exception(body.message ?: "获取社区列表失败")
        }
        return body.data
    }

    /**
     * 获取指令详情
     */
    suspend fun getCommunityDetail(
        remoteId: String,
        deviceId: String? = null,
    ): InstructionDetailResult {
        val response = api.getCommunityDetail(remoteId, deviceId)
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to get instruction detail: ${response.code()}")
        }
        val body = response.body()!!
        if (body.code != HttpURLConnection.HTTP_OK || body.data == null) {
            throw Exception(body.message ?: "获取详情失败")
        }
        return body.data
    }

    /**
     * 社区互动
     */
    suspend fun interactWithInstruction(
        remoteId: String,
        type: String,
        deviceId: String,
        content: String? = null,
    ): InteractResult {
        // The arguments are placed into InteractRequest by position, so their order must match
        // that class's constructor.
        val request = InteractRequest(remoteId, type, deviceId, content)
        val response = api.interactWithInstruction(request)
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to interact: ${response.code()}")
        }
        val body = response.body()!!
        if (body.code != HttpURLConnection.HTTP_OK || body.data == null) {
            throw Exception(body.message ?: "互动失败")
        }
        return body.data
    }

    /**
     * 上报指令导入
     */
    suspend fun reportImport(remoteId: String): ImportResult {
        // Wraps the single remote id in a request body before sending it.
        val request = ImportRequest(remoteId)
        val response = api.reportImport(request)
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to report import: ${response.code()}")
        }
        val body = response.body()!!
        if (body.code != HttpURLConnection.HTTP_OK || body.data == null) {
            throw Exception(body.message ?: "上报失败")
        }
        return body.data
    }

    /**
     * The data payload is typed Any and is serialized by Gson as whatever object is passed in.
     * Only HTTP success is checked, and any response body is ignored.
     */
    suspend fun uploadRecord(mac: String, data: Any) {
        val request = RecordRequest(mac, data)
        val response = api.uploadRecord(request)
        if (!response.isSuccessful) {
            throw Exception("Failed to upload record: ${response.code()}")
        }
    }

    /**
     * 上报AI使用
     * @param mac 设备MAC地址
     * @param token 本次消耗的token数量
     */
    suspend fun reportAiUsage(mac: String, token: Int) {
        // Throws on any non-2xx status, so callers that treat this report as optional must catch
        // the exception.
        val request = AiUsageReportRequest(mac, token)
        val response = api.reportAiUsage(request)
        if (!response.isSuccessful) {
            throw Exception("Failed to report AI usage: ${response.code()} ${response.message()}")
        }
    }

    /**
     * AI使用校验 - 向后台查询使用额度
     * @param mac 设备MAC地址
     * @return 校验结果，请求失败时为 null
     */
    suspend fun checkAiLimit(mac: String): AiLimitCheckResult? {
        // Returns null on a non-2xx status or on any envelope code other than 200. It can also
        // return null when the code is 200 but data is absent. Network and parsing exceptions are
        // not caught and still propagate.
        val response = api.checkAiLimit(mac)
        if (response.isSuccessful && response.body()?.code == 200) {
            return response.body()?.data
        }
        return null
    }

    // ==================== Skill社区相关方法 ====================

    suspend fun checkRoles(request: RoleCheckRequest): Response<CommunityApiResponse<RoleCheckResult>> {
        // Each Skill method below passes the Retrofit Response straight through without checking
        // anything. Callers must test isSuccessful, the envelope code and the data themselves, and
        // network exceptions propagate.
        return api.checkRoles(request)
    }

    suspend fun uploadSkill(request: UploadSkillRequest): Response<CommunityApiResponse<UploadSkillResult>> {
        return api.uploadSkill(request)
    }

    /**
     * Takes the same request type as uploadSkill, so one built request can be sent to either
     * endpoint.
     */
    suspend fun submitSkillReview(request: UploadSkillRequest): Response<CommunityApiResponse<SubmitSkillReviewResult>> {
        return api.submitSkillReview(request)
    }

    suspend fun getSkillReviewStatus(request: ReviewStatusRequest): Response<CommunityApiResponse<ReviewStatusResult>> {
        return api.getSkillReviewStatus(request)
    }

    suspend fun getSkillReviewList(request: SkillReviewListRequest): Response<CommunityApiResponse<SkillReviewListResult>> {
        return api.getSkillReviewList(request)
    }

    suspend fun updateSkillReview(request: SkillReviewUpdateRequest): Response<CommunityApiResponse<SkillReviewUpdateResult>> {
        return api.updateSkillReview(request)
    }

    suspend fun deleteSkill(request: DeleteSkillRequest): Response<CommunityApiResponse<DeleteSkillResult>> {
        return api.deleteSkill(request)
    }

    suspend fun getSkillFeed(request: SkillFeedRequest): Response<CommunityApiResponse<SkillFeedResult>> {
        return api.getSkillFeed(request)
    }

    suspend fun getSkillDetail(request: SkillDetailRequest): Response<CommunityApiResponse<SkillDetailResult>> {
        return api.getSkillDetail(request)
    }

    suspend fun likeSkill(request: LikeSkillRequest): Response<CommunityApiResponse<LikeSkillResult>> {
        return api.likeSkill(request)
    }

    /**
     * The envelope carries Unit data, so only the HTTP status and envelope code tell the caller
     * whether the import succeeded.
     */
    suspend fun importSkill(request: ImportSkillRequest): Response<CommunityApiResponse<Unit>> {
        return api.importSkill(request)
    }

    /**
     * Like the other Skill calls, this performs no status checking before returning.
     */
    suspend fun uploadTaskExecutionRecord(request: TaskExecutionRecordRequest): Response<CommunityApiResponse<TaskExecutionRecordResponse>> {
        return api.uploadTaskExecutionRecord(request)
    }

    companion object {
        /**
         * Used both as the log tag and in the isLoggable check. It should stay within 23
         * characters, because some Android versions reject longer tags in isLoggable.
         */
        private const val TAG = "BackendClient"
    }
}
