/*
 * Declares the backend's HTTP endpoints as a Retrofit interface of suspend functions, so each call
 * must run inside a coroutine. Every method returns a Retrofit Response, which lets the caller
 * check the HTTP status and error body before reading the parsed body. GET calls send their inputs
 * as query, path or header values, and POST calls send a JSON request object as the body. The
 * community, skill, review and role endpoints wrap their payload in CommunityApiResponse, while
 * status, activation and update-check return their own types directly. Paths are relative, so they
 * resolve against the base URL of the Retrofit instance that creates this interface.
 */
package com.fenmerel.screenpal_android.network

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

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit appends them to the base URL's path; this only works as
 * intended when that base URL ends with a slash.
 */
interface ScreenPalBackendApi {
    /**
     * A Unit body type makes Retrofit discard the response body, so the status code is the only
     * result a caller gets.
     */
    @POST("record")
    suspend fun uploadRecord(@Body request: RecordRequest): Response<Unit>

    /**
     * With Void, the body of a successful response is always null, so callers can only use
     * isSuccessful and the code.
     */
    @POST("ai/usage/report")
    suspend fun reportAiUsage(@Body request: AiUsageReportRequest): Response<Void>

    /**
     * The device is identified only by the mac query value, which Retrofit URL-encodes, as in
     * status?mac=AA%3ABB for "AA:BB".
     */
    @GET("status")
    suspend fun getDeviceStatus(@Query("mac") mac: String): Response<StatusResponse>

    /**
     * Uses the same mac query key as getDeviceStatus, but the result comes inside the
     * CommunityApiResponse wrapper rather than as a bare type.
     */
    @GET("ai/limit/check")
    suspend fun checkAiLimit(@Query("mac") mac: String): Response<CommunityApiResponse<AiLimitCheckResult>>

    @GET("init_config")
    suspend fun getInitConfig(): Response<CommunityApiResponse<InitConfigResult>>

    /**
     * These two calls take no input and return the body typed as String rather than as a DTO.
     */
    @GET("privacy_policy")
    suspend fun getPrivacyPolicy(): Response<String>

    @GET("user_agreement")
    suspend fun getUserAgreement(): Response<String>

    /**
     * Returns ActivateResponse directly, so the caller reads success from its own code and message
     * fields rather than from a wrapper.
     */
    @POST("activate")
    suspend fun activateDevice(@Body request: ActivateRequest): Response<ActivateResponse>

    /**
     * The Int is sent as the version_code query value, as in check_update?version_code=42.
     */
    @GET("check_update")
    suspend fun checkUpdate(@Query("version_code") versionCode: Int): Response<CheckUpdateResponse>

    @POST("task/execution/record")
    suspend fun uploadTaskExecutionRecord(
        @Body request: TaskExecutionRecordRequest
    ): Response<CommunityApiResponse<TaskExecutionRecordResponse>>

    @POST("community/publish")
    suspend fun publishInstruction(
        @Body request: PublishInstructionRequest
    ): Response<CommunityApiResponse<PublishResult>>

    @GET("community/feed")
    suspend fun getCommunityFeed(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("keyword") keyword: String? = null,
        @Query("sort") sort: String? = null
    ): Response<CommunityApiResponse<FeedResult>>

    @POST("community/interact")
    suspend fun interactWithInstruction(
        @Body request: InteractRequest
    ): Response<CommunityApiResponse<InteractResult>>

    /**
     * remoteId is URL-encoded into the path segment, and the X-Device-ID header is only sent when
     * deviceId is not null.
     */
    @GET("community/details/{remoteId}")
    suspend fun getCommunityDetail(
        @Path("remoteId") remoteId: String,
        @Header("X-Device-ID") deviceId: String? = null
    ): Response<CommunityApiResponse<InstructionDetailResult>>

    @POST("community/import")
    suspend fun reportImport(
        @Body request: ImportRequest
    ): Response<CommunityApiResponse<ImportResult>>

    @POST("community/skills/upload")
    suspend fun uploadSkill(
        @Body request: UploadSkillRequest
    ): Response<CommunityApiResponse<UploadSkillResult>>

    /**
     * Unlike community/feed, the skill feed sends its paging and filter inputs as a POST body
     * instead of as query values.
     */
    @POST("community/skills/feed")
    suspend fun getSkillFeed(
        @Body request: SkillFeedRequest
    ): Response<CommunityApiResponse<SkillFeedResult>>

    @POST("community/skills/details")
    suspend fun getSkillDetail(
        @Body request: SkillDetailRequest
    ): Response<CommunityApiResponse<SkillDetailResult>>

    @POST("community/skills/like")
    suspend fun likeSkill(
        @Body request: LikeSkillRequest
    ): Response<CommunityApiResponse<LikeSkillResult>>

    @POST("community/skills/delete")
    suspend fun deleteSkill(
        @Body request: DeleteSkillRequest
    ): Response<CommunityApiResponse<DeleteSkillResult>>

    /**
     * The wrapper carries Unit as its data, so the caller can only use the wrapper's own fields
     * from this call.
     */
    @POST("community/skills/import")
    suspend fun importSkill(
        @Body request: ImportSkillRequest
    ): Response<CommunityApiResponse<Unit>>

    /**
     * Sends the same UploadSkillRequest body as uploadSkill, but to the review submission path and
     * with a different result type.
     */
    @POST("community/skills/review/submit")
    suspend fun submitSkillReview(
        @Body request: UploadSkillRequest
    ): Response<CommunityApiResponse<SubmitSkillReviewResult>>

    @POST("community/skills/review/status")
    suspend fun getSkillReviewStatus(
        @Body request: ReviewStatusRequest
    ): Response<CommunityApiResponse<ReviewStatusResult>>

    @POST("community/skills/review/list")
    suspend fun getSkillReviewList(
        @Body request: SkillReviewListRequest
    ): Response<CommunityApiResponse<SkillReviewListResult>>

    @POST("community/skills/review/update")
    suspend fun updateSkillReview(
        @Body request: SkillReviewUpdateRequest
    ): Response<CommunityApiResponse<SkillReviewUpdateResult>>

    /**
     * Role checks are POSTed with a body and answered inside the same CommunityApiResponse wrapper
     * as the community calls.
     */
    @POST("roles/check")
    suspend fun checkRoles(
        @Body request: RoleCheckRequest
    ): Response<CommunityApiResponse<RoleCheckResult>>
}
