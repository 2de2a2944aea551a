/*
 * Stand-in for the app's backend HTTP API (network/ScreenPalBackendApi.kt, every endpoint) and for
 * its licence server. It keeps all data in memory and really stores and computes: community skills
 * with review (approval publishes a version), feed search/sort/paging, likes and imports per device,
 * community instructions, reviewer roles, task execution records, init_config with the model
 * configs given at start, agreements, update check, AI limit and usage, records.
 * activate always refuses (a non-200 code and a message); status always answers "not active".
 * Runs in-process (tests, launcher) or alone through main().
 */
package com.fenmerel.screenpal_android.stubs.backend

import com.fenmerel.screenpal_android.network.dto.ActivateRequest
import com.fenmerel.screenpal_android.network.dto.ActivateResponse
import com.fenmerel.screenpal_android.network.dto.AiLimitCheckResult
import com.fenmerel.screenpal_android.network.dto.AiUsageReportRequest
import com.fenmerel.screenpal_android.network.dto.CheckUpdateResponse
import com.fenmerel.screenpal_android.network.dto.CommonModelConfig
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
import com.fenmerel.screenpal_android.network.dto.ModelConfig
import com.fenmerel.screenpal_android.network.dto.PublishInstructionRequest
import com.fenmerel.screenpal_android.network.dto.PublishResult
import com.fenmerel.screenpal_android.network.dto.RecordRequest
import com.fenmerel.screenpal_android.network.dto.ReviewStatusItem
import com.fenmerel.screenpal_android.network.dto.ReviewStatusRequest
import com.fenmerel.screenpal_android.network.dto.ReviewStatusResult
import com.fenmerel.screenpal_android.network.dto.RoleCheckRequest
import com.fenmerel.screenpal_android.network.dto.RoleCheckResult
import com.fenmerel.screenpal_android.network.dto.RoleDto
import com.fenmerel.screenpal_android.network.dto.SkillDetailRequest
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.network.dto.SkillFeedRequest
import com.fenmerel.screenpal_android.network.dto.SkillFeedResult
import com.fenmerel.screenpal_android.network.dto.SkillReviewItem
import com.fenmerel.screenpal_android.network.dto.SkillReviewListRequest
import com.fenmerel.screenpal_android.network.dto.SkillReviewListResult
import com.fenmerel.screenpal_android.network.dto.SkillReviewUpdateRequest
import com.fenmerel.screenpal_android.network.dto.SkillReviewUpdateResult
import com.fenmerel.screenpal_android.network.dto.SkillSummary
import com.fenmerel.screenpal_android.network.dto.StatusData
import com.fenmerel.screenpal_android.network.dto.StatusResponse
import com.fenmerel.screenpal_android.network.dto.SubmitSkillReviewResult
import com.fenmerel.screenpal_android.network.dto.TaskExecutionRecordRequest
import com.fenmerel.screenpal_android.network.dto.TaskExecutionRecordResponse
import com.fenmerel.screenpal_android.network.dto.TaskStage
import com.fenmerel.screenpal_android.network.dto.UpdateData
import com.fenmerel.screenpal_android.network.dto.UploadSkillRequest
import com.fenmerel.screenpal_android.network.dto.UploadSkillResult
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The backend stand-in. Paths are served under /api/, like the app's default backend URL.
 *
 * @param reviewerDeviceIds devices that hold the "reviewer" role (may list and decide reviews)
 * @param executorModel etc. the model configs init_config hands out
 * @param latestVersion the newest app version check_update compares against (null: none known)
 * @param aiLimit AI calls each device may report before ai/limit/check says it is limited
 */
class BackendServer(
    private val reviewerDeviceIds: Set<String> = emptySet(),
    private val executorModel: ModelConfig? = null,
    private val plannerModel: ModelConfig? = null,
    private val embeddingModel: ModelConfig? = null,
    private val commonModel: CommonModelConfig? = null,
    private val configVersion: Int = 1,
    private val latestVersion: UpdateData? = null,
    private val aiLimit: Int = 100,
    private val privacyPolicy: String = "隐私政策：本应用仅在完成您交给的任务时读取屏幕内容，不出售您的个人信息。",
    private val userAgreement: String = "用户协议：使用本应用即表示您同意按照法律法规合理使用自动化功能。",
) {
    // Numbers inside free-form JSON (instruction steps, review payloads) go back out as they came in.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create()
    private val lock = Any()
    private var server: HttpServer? = null
    private var idCounter = 0L
    private var lastTime = 0L

    private class Skill(
        val remoteId: String,
        val authorDeviceId: String,
        var request: UploadSkillRequest,
        var version: Int,
        val createdAt: Long,
    ) {
        val likes = mutableSetOf<String>()
        var importCount = 0
    }

    private class Review(
        val reviewId: String,
        val deviceId: String,
        val request: UploadSkillRequest,
        val createdAt: Long,
    ) {
        var status = "PENDING"
        var message: String? = null
        var remoteId: String? = request.skillId
        var version: Int? = null
        var updatedAt = createdAt
    }

    private class Instruction(val remoteId: String, val request: PublishInstructionRequest, val createdAt: Long) {
        val likes = mutableSetOf<String>()
        var importCount = 0
    }

    private val skills = linkedMapOf<String, Skill>()
    private val reviews = linkedMapOf<String, Review>()
    private val instructions = linkedMapOf<String, Instruction>()
    private val taskRecords = mutableListOf<TaskExecutionRecordRequest>()
    private val records = mutableListOf<RecordRequest>()
    private val aiCalls = mutableMapOf<String, Int>()

    /** The URL to save as the app's backend URL setting. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}/api"

    /** Starts on the loopback interface; port 0 picks a free port. */
    fun start(port: Int = 0): BackendServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/") { exchange -> handle(exchange) }
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Task execution records received so far, oldest first. */
    fun taskExecutionRecords(): List<TaskExecutionRecordRequest> = synchronized(lock) { taskRecords.toList() }

    private class Reply(val httpStatus: Int, val body: String)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.removePrefix("/api/").trimEnd('/')
            val query = parseQuery(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(lock) { route(exchange.requestMethod, path, query, body, exchange.requestHeaders.getFirst("X-Device-ID")) }
        } catch (e: JsonSyntaxException) {
            envelope(400, "请求格式错误: ${e.message}", null)
        } catch (e: Exception) {
            Reply(500, gson.toJson(CommunityApiResponse(500, e.message ?: "服务器错误", null)))
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.httpStatus, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: String, deviceHeader: String?): Reply {
        return when {
            method == "POST" && path == "activate" -> activate(parse(body))
            method == "GET" && path == "status" ->
                // Stands for the licence server: no device is ever active here.
                Reply(200, gson.toJson(StatusResponse(200, "ok", StatusData(false, null, 0))))
            method == "GET" && path == "init_config" -> ok(
                InitConfigResult("", "", configVersion, executorModel, plannerModel, embeddingModel, commonModel)
            )
            method == "GET" && path == "privacy_policy" -> Reply(200, gson.toJson(privacyPolicy))
            method == "GET" && path == "user_agreement" -> Reply(200, gson.toJson(userAgreement))
            method == "GET" && path == "check_update" -> checkUpdate(query["version_code"]?.toIntOrNull())
            method == "GET" && path == "ai/limit/check" -> aiLimitCheck(query["mac"])
            method == "POST" && path == "ai/usage/report" -> aiUsage(parse(body))
            method == "POST" && path == "record" -> record(parse(body))
            method == "POST" && path == "task/execution/record" -> taskRecord(parse(body))
            method == "POST" && path == "community/publish" -> publishInstruction(parse(body))
            method == "GET" && path == "community/feed" -> instructionFeed(query)
            method == "GET" && path.startsWith("community/details/") ->
                instructionDetail(URLDecoder.decode(path.removePrefix("community/details/"), "UTF-8"), deviceHeader)
            method == "POST" && path == "community/interact" -> interact(parse(body))
            method == "POST" && path == "community/import" -> importInstruction(parse(body))
            method == "POST" && path == "community/skills/upload" -> uploadSkill(parse(body))
            method == "POST" && path == "community/skills/feed" -> skillFeed(parse(body))
            method == "POST" && path == "community/skills/details" -> skillDetail(parse(body))
            method == "POST" && path == "community/skills/like" -> likeSkill(parse(body))
            method == "POST" && path == "community/skills/delete" -> deleteSkill(parse(body))
            method == "POST" && path == "community/skills/import" -> importSkill(parse(body))
            method == "POST" && path == "community/skills/review/submit" -> submitReview(parse(body))
            method == "POST" && path == "community/skills/review/status" -> reviewStatus(parse(body))
            method == "POST" && path == "community/skills/review/list" -> reviewList(parse(body))
            method == "POST" && path == "community/skills/review/update" -> updateReview(parse(body))
            method == "POST" && path == "roles/check" -> checkRoles(parse(body))
            else -> Reply(404, gson.toJson(CommunityApiResponse(404, "未知接口: $method $path", null)))
        }
    }

    // ---- licence, config, agreements, update, AI usage, records ----

    private fun activate(req: ActivateRequest): Reply {
        // Stands for the licence server, which alone could activate: every code is refused.
        val message = if (req.code.isNullOrBlank()) "激活码不能为空" else "激活码无效或已被使用"
        return Reply(200, gson.toJson(ActivateResponse(403, message, null)))
    }

    private fun checkUpdate(versionCode: Int?): Reply {
        versionCode ?: return envelope(400, "缺少 version_code", null)
        val latest = latestVersion
        val data = if (latest != null && latest.versionCode > versionCode) {
            latest.copy(hasUpdate = true)
        } else {
            UpdateData(false, versionCode, null, null, null, false)
        }
        return Reply(200, gson.toJson(CheckUpdateResponse(200, "ok", data)))
    }

    private fun aiLimitCheck(mac: String?): Reply {
        if (mac.isNullOrBlank()) return envelope(400, "缺少 mac", null)
        val count = aiCalls[mac] ?: 0
        return ok(AiLimitCheckResult(mac, aiLimit, count, (aiLimit - count).coerceAtLeast(0), count >= aiLimit))
    }

    private fun aiUsage(req: AiUsageReportRequest): Reply {
        if (req.mac.isNullOrBlank()) return envelope(400, "缺少 mac", null)
        aiCalls[req.mac] = (aiCalls[req.mac] ?: 0) + 1
        return ok(null)
    }

    private fun record(req: RecordRequest): Reply {
        if (req.mac.isNullOrBlank()) return envelope(400, "缺少 mac", null)
        records += req
        return ok(null)
    }

    private fun taskRecord(req: TaskExecutionRecordRequest): Reply {
        if (req.deviceId.isNullOrBlank() || req.taskId.isNullOrBlank()) return envelope(400, "缺少 deviceId 或 taskId", null)
        if (TaskStage.values().none { it.value == req.stage }) return envelope(400, "未知阶段: ${req.stage}", null)
        taskRecords += req
        return ok(TaskExecutionRecordResponse(true, "记录成功"))
    }

    // ---- community instructions ----

    private fun publishInstruction(req: PublishInstructionRequest): Reply {
        if (req.title.isNullOrBlank()) return envelope(400, "标题不能为空", null)
        val remoteId = nextId("ins")
        instructions[remoteId] = Instruction(remoteId, req, now())
        return ok(PublishResult(remoteId, "$baseUrl/community/details/$remoteId"))
    }

    private fun instructionFeed(query: Map<String, String>): Reply {
        val page = query["page"]?.toIntOrNull() ?: 1
        val pageSize = query["pageSize"]?.toIntOrNull() ?: 20
        val keyword = query["keyword"]?.trim()?.takeIf { it.isNotEmpty() }
        val found = instructions.values.filter {
            keyword == null || it.request.title.contains(keyword, true) || it.request.description.orEmpty().contains(keyword, true)
        }
        val sorted = sortBy(found, query["sort"], { it.createdAt }, { it.likes.size }, { it.importCount })
        val pageItems = page(sorted, page, pageSize).map { instructionResult(it, null) }
        return ok(FeedResult(found.size, page * pageSize < found.size, pageItems))
    }

    private fun instructionDetail(remoteId: String, deviceId: String?): Reply {
        val instruction = instructions[remoteId] ?: return envelope(404, "指令不存在", null)
        return ok(instructionResult(instruction, deviceId))
    }

    private fun instructionResult(i: Instruction, deviceId: String?) = InstructionDetailResult(
        i.remoteId, i.request.title, i.request.description, i.request.authorName, i.request.deviceInfo,
        i.request.tags, i.request.steps, i.likes.size, i.importCount, formatTime(i.createdAt),
        deviceId != null && deviceId in i.likes,
    )

    private fun interact(req: InteractRequest): Reply {
        val instruction = instructions[req.remoteId] ?: return envelope(404, "指令不存在", null)
        if (req.deviceId.isNullOrBlank()) return envelope(400, "缺少 deviceId", null)
        if (req.type != "LIKE") return envelope(400, "不支持的互动类型: ${req.type}", null)
        instruction.likes += req.deviceId
        return ok(InteractResult(true, instruction.likes.size))
    }

    private fun importInstruction(req: ImportRequest): Reply {
        val instruction = instructions[req.remoteId] ?: return envelope(404, "指令不存在", null)
        instruction.importCount++
        return ok(ImportResult(instruction.importCount))
    }

    // ---- community skills ----

    private fun uploadSkill(req: UploadSkillRequest): Reply {
        validate(req)?.let { return it }
        val existing = req.skillId?.let { skills[it] ?: return envelope(404, "技能不存在", null) }
        if (existing != null && existing.authorDeviceId != req.deviceId) return envelope(403, "只能更新自己发布的技能", null)
        val skill = publish(req, existing)
        return ok(UploadSkillResult(skill.remoteId, skill.version))
    }

    /** Publishes a new skill, or a new version of [existing] (at least one above the current). */
    private fun publish(req: UploadSkillRequest, existing: Skill?): Skill {
        if (existing != null) {
            existing.request = req
            existing.version = maxOf(req.version, existing.version + 1)
            return existing
        }
        val remoteId = nextId("skill")
        return Skill(remoteId, req.deviceId, req, maxOf(req.version, 1), now()).also { skills[remoteId] = it }
    }

    private fun skillFeed(req: SkillFeedRequest): Reply {
        val keyword = req.keyword?.trim()?.takeIf { it.isNotEmpty() }
        val tags = req.tags?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val found = skills.values.filter { s ->
            val r = s.request
            (r.isPublic || s.authorDeviceId == req.deviceId) &&
                (keyword == null || r.name.contains(keyword, true) || r.description.orEmpty().contains(keyword, true)) &&
                (req.targetApp == null || r.targetApps.orEmpty().containsKey(req.targetApp)) &&
                (req.authorDeviceId == null || s.authorDeviceId == req.authorDeviceId) &&
                (tags.isEmpty() || r.tags.orEmpty().any { it in tags })
        }
        val sorted = sortBy(found, req.sort, { it.createdAt }, { it.likes.size }, { it.importCount })
        val page = maxOf(req.page, 1)
        val list = page(sorted, page, req.pageSize).map {
            SkillSummary(it.remoteId, it.request.name, it.request.description.orEmpty(), authorName(it.authorDeviceId),
                it.likes.size, it.importCount, req.deviceId in it.likes, it.authorDeviceId == req.deviceId)
        }
        return ok(SkillFeedResult(found.size, page * req.pageSize < found.size, list))
    }

    private fun skillDetail(req: SkillDetailRequest): Reply {
        val s = skills[req.skillId] ?: return envelope(404, "技能不存在", null)
        val r = s.request
        return ok(
            SkillDetailResult(
                s.remoteId, r.name, r.description.orEmpty(), authorName(s.authorDeviceId), s.version, r.targetApps,
                r.instruction.orEmpty(), r.allowedTools, r.tags, r.userPathTree, r.instructionSets,
                s.likes.size, s.importCount, req.deviceId in s.likes, s.authorDeviceId == req.deviceId,
            )
        )
    }

    private fun likeSkill(req: LikeSkillRequest): Reply {
        val s = skills[req.skillId] ?: return envelope(404, "技能不存在", null)
        if (req.deviceId.isNullOrBlank()) return envelope(400, "缺少 deviceId", null)
        when (req.action) {
            "like" -> s.likes += req.deviceId
            "unlike" -> s.likes -= req.deviceId
            else -> return envelope(400, "未知操作: ${req.action}", null)
        }
        return ok(LikeSkillResult(req.deviceId in s.likes, s.likes.size))
    }

    private fun deleteSkill(req: DeleteSkillRequest): Reply {
        val s = skills[req.skillId] ?: return envelope(404, "技能不存在", null)
        if (s.authorDeviceId != req.deviceId) return envelope(403, "只能删除自己发布的技能", null)
        skills.remove(s.remoteId)
        return ok(DeleteSkillResult(s.remoteId))
    }

    private fun importSkill(req: ImportSkillRequest): Reply {
        val s = skills[req.skillId] ?: return envelope(404, "技能不存在", null)
        s.importCount++
        return ok(null)
    }

    // ---- reviews and roles ----

    private fun submitReview(req: UploadSkillRequest): Reply {
        validate(req)?.let { return it }
        val target = req.skillId?.let { skills[it] }
        if (target != null && target.authorDeviceId != req.deviceId) return envelope(403, "只能更新自己发布的技能", null)
        val review = Review(nextId("review"), req.deviceId, req, now())
        reviews[review.reviewId] = review
        return ok(SubmitSkillReviewResult(review.reviewId, review.status))
    }

    private fun reviewStatus(req: ReviewStatusRequest): Reply {
        val list = req.reviewIds.orEmpty().mapNotNull { reviews[it] }.filter { it.deviceId == req.deviceId }.map {
            ReviewStatusItem(it.reviewId, it.status, it.request.localId, it.remoteId, it.version, it.message, it.updatedAt)
        }
        return ok(ReviewStatusResult(list))
    }

    private fun reviewList(req: SkillReviewListRequest): Reply {
        // Reviewers see every submission; anyone else only their own.
        val reviewer = req.deviceId in reviewerDeviceIds
        val keyword = req.keyword?.trim()?.takeIf { it.isNotEmpty() }
        val found = reviews.values.reversed().filter { r ->
            (reviewer || r.deviceId == req.deviceId) &&
                (req.status == null || r.status.equals(req.status, true)) &&
                (req.skillId == null || r.remoteId == req.skillId) &&
                (req.localId == null || r.request.localId == req.localId) &&
                (keyword == null || r.request.name.contains(keyword, true) || r.request.description.orEmpty().contains(keyword, true))
        }
        val page = maxOf(req.page, 1)
        val payloadType = object : TypeToken<Map<String, Any>>() {}.type
        val list = page(found, page, req.pageSize).map { r ->
            SkillReviewItem(
                r.reviewId, r.status, r.deviceId, r.request.localId, r.request.skillId, r.remoteId, r.version, r.message,
                r.request.name, r.request.description.orEmpty(), r.request.type, r.request.isPublic,
                gson.fromJson(gson.toJson(r.request), payloadType), r.createdAt, r.updatedAt,
            )
        }
        return ok(SkillReviewListResult(list, found.size, page * req.pageSize < found.size))
    }

    private fun updateReview(req: SkillReviewUpdateRequest): Reply {
        if (req.deviceId !in reviewerDeviceIds) return envelope(403, "无审核权限", null)
        val review = reviews[req.reviewId] ?: return envelope(404, "审核记录不存在", null)
        val status = req.status?.uppercase()
        if (status != "APPROVED" && status != "REJECTED") return envelope(400, "无效的审核状态: ${req.status}", null)
        if (review.status != "PENDING") return envelope(409, "该审核已处理", null)
        if (status == "APPROVED") {
            // Approval publishes: a new skill, or the next version of the one the submission updates.
            val skill = publish(review.request, review.request.skillId?.let { skills[it] })
            review.remoteId = skill.remoteId
            review.version = skill.version
        } else {
            review.message = req.message
        }
        review.status = status
        review.updatedAt = now()
        return ok(SkillReviewUpdateResult(review.reviewId, review.status, review.remoteId, review.version))
    }

    private fun checkRoles(req: RoleCheckRequest): Reply {
        val held = if (req.deviceId in reviewerDeviceIds) listOf(RoleDto("reviewer", "审核员")) else emptyList()
        return ok(RoleCheckResult(held.filter { it.code in req.roleCodes.orEmpty() }))
    }

    // ---- helpers ----

    private fun validate(req: UploadSkillRequest): Reply? = when {
        req.deviceId.isNullOrBlank() -> envelope(400, "缺少 deviceId", null)
        req.name.isNullOrBlank() -> envelope(400, "技能名称不能为空", null)
        else -> null
    }

    private fun authorName(deviceId: String) = "用户" + deviceId.takeLast(4)

    /** newest (default), oldest, popular (likes), imports_desc (imports), hot (likes + imports). */
    private fun <T> sortBy(items: List<T>, sort: String?, created: (T) -> Long, likes: (T) -> Int, imports: (T) -> Int): List<T> =
        when (sort) {
            "oldest" -> items.sortedBy(created)
            "popular" -> items.sortedWith(compareByDescending(likes).thenByDescending(created))
            "imports_desc" -> items.sortedWith(compareByDescending(imports).thenByDescending(created))
            "hot" -> items.sortedWith(compareByDescending<T> { likes(it) + imports(it) }.thenByDescending(created))
            else -> items.sortedByDescending(created)
        }

    private fun <T> page(items: List<T>, page: Int, pageSize: Int): List<T> =
        items.drop((maxOf(page, 1) - 1) * pageSize.coerceAtLeast(1)).take(pageSize.coerceAtLeast(1))

    private fun nextId(prefix: String) = "$prefix-${++idCounter}"

    /** Strictly increasing, so "newest" orders items made within one millisecond too. */
    private fun now(): Long = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }

    private fun formatTime(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(millis))

    private fun ok(data: Any?) = envelope(200, "ok", data)

    private fun envelope(code: Int, message: String, data: Any?) =
        Reply(200, gson.toJson(CommunityApiResponse(code, message, data)))

    private inline fun <reified T> parse(body: String): T =
        gson.fromJson(body, T::class.java) ?: throw JsonSyntaxException("请求体为空")

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val key = part.substringBefore('=')
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        /**
         * Runs the stand-in alone until killed. Arguments (all optional): port=8080,
         * reviewers=id1,id2, executorBaseUrl=http://..., executorModel=name, executorProvider=name,
         * executorApiKey=key.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val executor = opts["executorBaseUrl"]?.let {
                ModelConfig(opts["executorProvider"] ?: "openai", it, opts["executorApiKey"] ?: "", opts["executorModel"] ?: "qwen-plus")
            }
            val reviewers = opts["reviewers"].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
            val server = BackendServer(reviewerDeviceIds = reviewers, executorModel = executor)
                .start(opts["port"]?.toIntOrNull() ?: 8080)
            println("Backend stand-in listening at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
