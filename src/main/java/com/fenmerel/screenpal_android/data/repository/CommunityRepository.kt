/*
 * Forwards community feed, detail, publish, interaction and import-report calls straight to the
 * injected BackendClient. It adds no caching, retries or error handling of its own, so results and
 * exceptions reach callers exactly as BackendClient produces them.
 */
package com.fenmerel.screenpal_android.data.repository

import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.network.dto.FeedResult
import com.fenmerel.screenpal_android.network.dto.InstructionDetailResult
import com.fenmerel.screenpal_android.network.dto.PublishInstructionRequest
import com.fenmerel.screenpal_android.network.dto.PublishResult

/**
 * 社区广场仓库
 *
 * 封装 Community API 调用。
 */
class CommunityRepository(
    private val backendClient: BackendClient
) {
    /** 分页拉取技能列表 */
    suspend fun getFeed(
        page: Int,
        pageSize: Int,
        keyword: String? = null,
        sort: String? = null
    ): FeedResult {
        // A null keyword or sort is passed through as null, because the defaults here supply no
        // values of their own.
        return backendClient.getCommunityFeed(page, pageSize, keyword, sort)
    }

    /** 获取技能详情 */
    suspend fun getDetail(remoteId: String, deviceId: String? = null): InstructionDetailResult {
        // deviceId is optional and is sent as null when omitted.
        return backendClient.getCommunityDetail(remoteId, deviceId)
    }

    /** 发布技能 */
    suspend fun publish(
        localId: String,
        title: String,
        description: String,
        authorName: String,
        deviceInfo: String,
        tags: List<String>,
        steps: List<Any>
    ): PublishResult {
        // The arguments are packed into the request by name. steps is typed List<Any>, so nothing
        // here checks the shape of the step objects.
        return backendClient.publishInstruction(
            PublishInstructionRequest(
                localId = localId,
                title = title,
                description = description,
                authorName = authorName,
                deviceInfo = deviceInfo,
                tags = tags,
                steps = steps
            )
        )
    }

    /** 交互 */
    suspend fun interact(
        remoteId: String,
        type: String,
        deviceId: String,
        content: String? = null
    ) {
        // This method returns Unit, so any value from interactWithInstruction is dropped and
        // callers see a failure only if the call throws.
        backendClient.interactWithInstruction(remoteId, type, deviceId, content)
    }

    /** 上报导入 */
    suspend fun reportImport(remoteId: String) {
        // Only the remote id is sent here, with no deviceId, unlike interact.
        backendClient.reportImport(remoteId)
    }
}
