/*
 * Stand-in for the chat-completion model (core.llm.ModelClient, IntentRouter, the agent's planner
 * and executor, InstructionViewModel's screenshot planner): a small OpenAI-style
 * POST .../chat/completions server. It reads the request the app sends and computes the answer in
 * the form the app parses:
 *  - intent ("意图判别器"): {"type","ambiguous","clarify_question","answer","confidence"} from the
 *    wording of the user input (action verbs -> CONTROL, question words -> QA, else CHAT; simple
 *    arithmetic questions are worked out);
 *  - plan ("规划器"): {"summary","subtasks"} split from the task's clauses;
 *  - action ("手机操作执行器"): the next action for the next subtask, found in the UI tree the
 *    request carries (a node whose text the subtask names is tapped at its centre), or finish;
 *  - screenshot steps ("手机操作规划助手"): a JSON array of click steps, one per clause.
 * Runs in-process (tests, launcher) or alone through main().
 */
package com.fenmerel.screenpal_android.stubs.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ChatModelServer {
    private val gson = Gson()
    private var server: HttpServer? = null
    private val counter = AtomicInteger()

    /** Every request's prompt text, oldest first. */
    val prompts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The URL to give the app as a model base URL (…/v1). */
    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}/v1"

    fun start(port: Int = 0): ChatModelServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "model-stand-in").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            // No Authorization header is read, so any API key or none is accepted, whereas the
            // OpenAI API answers 401 without a valid key. Any POST path that ends in
            // /chat/completions is served.
            if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/chat/completions")) {
                404 to """{"error":{"message":"not found"}}"""
            } else {
                // Only messages and model are read; stream, temperature, max_tokens and the other
                // options are ignored. A request with stream set still gets one JSON body, not the
                // server-sent events the OpenAI API streams.
                val request = gson.fromJson(exchange.requestBody.reader(Charsets.UTF_8), JsonObject::class.java)
                200 to gson.toJson(completion(request))
            }
        } catch (e: Exception) {
            // Every failure answers 400 with an error object that holds only a message; the OpenAI
            // API's error object also carries type, param and code, and its status depends on the
            // failure.
            400 to gson.toJson(mapOf("error" to mapOf("message" to (e.message ?: "bad request"))))
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun completion(request: JsonObject): Map<String, Any> {
        val messages = request.getAsJsonArray("messages")
        val texts = messages.map { it.asJsonObject }.map { it.get("role").asString to textOf(it.get("content")) }
        val prompt = texts.joinToString("\n") { it.second }
        prompts += prompt
        val content = when {
            "意图判别器" in prompt -> intent(line(prompt, "用户输入："))
            "规划器" in prompt -> plan(line(prompt, "用户任务："))
            "手机操作执行器" in prompt -> action(prompt)
            "手机操作规划助手" in prompt -> screenshotSteps(prompt)
            else -> intent(texts.last().second)
        }
        // The usage figures count characters of the joined prompt and the answer, not tokens as
        // the OpenAI API does.
        return mapOf(
            "id" to "chatcmpl-${counter.incrementAndGet()}",
            "object" to "chat.completion",
            "created" to System.currentTimeMillis() / 1000,
            "model" to (request.get("model")?.asString ?: ""),
            "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop")),
            "usage" to mapOf("prompt_tokens" to prompt.length, "completion_tokens" to content.length, "total_tokens" to prompt.length + content.length),
        )
    }

    private fun textOf(content: JsonElement?): String = when {
        content == null || content.isJsonNull -> ""
        content.isJsonPrimitive -> content.asString
        // Only the text parts of a content array are kept. Image parts such as screenshots are
        // dropped, so the answer never depends on them, unlike a vision model, which reads them.
        content.isJsonArray -> content.asJsonArray.mapNotNull { item ->
            item.asJsonObject.get("text")?.takeIf { !it.isJsonNull }?.asString
        }.joinToString("\n")
        else -> ""
    }

    /** The rest of the first line that starts with [label]. */
    private fun line(prompt: String, label: String): String =
        prompt.lineSequence().firstOrNull { it.startsWith(label) }?.removePrefix(label)?.trim().orEmpty()

    private val verbs = listOf("打开", "启动", "点击", "搜索", "发送", "发消息", "下单", "点个", "播放", "关闭", "返回", "拨打", "设置", "输入", "滑动", "关注", "等待")
    private val questionWords = listOf("？", "?", "什么", "为什么", "怎么", "如何", "多少", "几", "吗", "哪")

    private fun intent(input: String): String {
        val isControl = verbs.any { it in input }
        val isQuestion = questionWords.any { it in input }
        val result = when {
            isControl -> {
                // Without an object left after the verbs and fillers, the command is too vague to run.
                val rest = (verbs + listOf("我要", "我想", "帮我", "请", "一下", "个"))
                    .fold(input) { acc, word -> acc.replace(word, "") }.trim('。', '！', ' ')
                val ambiguous = rest.length < 2
                mapOf(
                    "type" to "CONTROL", "ambiguous" to ambiguous,
                    "clarify_question" to if (ambiguous) "你想让我在哪个应用里「${input}」？具体要做什么？" else "",
                    "answer" to "", "confidence" to if (ambiguous) 0.5 else 0.9,
                )
            }
            isQuestion -> mapOf("type" to "QA", "ambiguous" to false, "clarify_question" to "", "answer" to answer(input), "confidence" to 0.8)
            else -> mapOf(
                "type" to "CHAT", "ambiguous" to false, "clarify_question" to "",
                "answer" to "你好！你说的是「$input」。需要我在手机上帮你做点什么吗？", "confidence" to 0.7,
            )
        }
        return gson.toJson(result)
    }

    private fun answer(question: String): String {
        val math = Regex("""(-?\d+(?:\.\d+)?)\s*([+\-*/×÷加减乘除])\s*(-?\d+(?:\.\d+)?)""").find(question)
        if (math != null) {
            val (a, op, b) = math.destructured
            val x = a.toDouble()
            val y = b.toDouble()
            val value = when (op) {
                "+", "加" -> x + y
                "-", "减" -> x - y
                "*", "×", "乘" -> x * y
                else -> if (y == 0.0) Double.NaN else x / y
            }
            val shown = if (value.isNaN()) "无法计算（除数为 0）" else if (value == Math.floor(value)) value.toLong().toString() else value.toString()
            return "$a $op $b = $shown"
        }
        val topic = question.trimEnd('？', '?', '。').replace(Regex("^(请问|什么是|为什么|怎么|如何)"), "")
        return "关于「$topic」：我是本机的模型替身，不能查询资料；你的问题共 ${question.length} 个字。"
    }

    private val clauseSplit = Regex("[，,。；;]|然后|并且|再|之后")

    private fun clauses(task: String) = task.split(clauseSplit).map { it.trim() }.filter { it.isNotEmpty() }

    private fun plan(task: String): String =
        gson.toJson(mapOf("summary" to task, "subtasks" to clauses(task).ifEmpty { listOf(task) }))

    private val nodeLine = Regex("""(?:text|desc)="([^"]+)".*bounds=\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")

    private fun action(prompt: String): String {
        val lines = prompt.lines()
        fun section(header: String): List<String> {
            val start = lines.indexOfFirst { it.startsWith(header) }
            if (start < 0) return emptyList()
            return lines.drop(start + 1).takeWhile { Regex("""^\d+\. """).containsMatchIn(it) }
                .map { it.substringAfter(". ") }
        }
        val task = line(prompt, "用户任务：")
        val subtasks = section("规划：").ifEmpty { listOf(task) }
        val done = section("已执行步骤：").size
        if (done >= subtasks.size) {
            return gson.toJson(mapOf("action_type" to "finish", "message" to "已完成「$task」，共执行 $done 步"))
        }
        val subtask = subtasks[done]
        val size = Regex("""屏幕 (\d+)x(\d+) 像素""").find(prompt)?.destructured
        val width = size?.component1()?.toDouble() ?: 1080.0
        val height = size?.component2()?.toDouble() ?: 1920.0
        Regex("(?:打开|启动)(.+)").find(subtask)?.let {
            return gson.toJson(mapOf("action_type" to "do", "action" to "launch", "app" to it.groupValues[1], "description" to subtask))
        }
        Regex("输入[「“\"]?([^」”\"]+)").find(subtask)?.let {
            return gson.toJson(mapOf("action_type" to "do", "action" to "type", "text" to it.groupValues[1], "description" to subtask))
        }
        Regex("""等待(\d+)秒""").find(subtask)?.let {
            val ms = it.groupValues[1].toLong() * 1000
            return gson.toJson(mapOf("action_type" to "do", "action" to "wait", "duration" to ms, "description" to subtask))
        }
        if ("桌面" in subtask) return gson.toJson(mapOf("action_type" to "do", "action" to "home", "description" to subtask))
        if ("返回" in subtask) return gson.toJson(mapOf("action_type" to "do", "action" to "back", "description" to subtask))
        // The longest on-screen text that the subtask names is the target.
        val target = nodeLine.findAll(prompt).map { it.destructured }
            .filter { (text) -> text in subtask }
            .maxByOrNull { (text) -> text.length }
        if (target != null) {
            val (text, l, t, r, b) = target
            val x = ((l.toDouble() + r.toDouble()) / 2 / width * 1000).toInt()
            val y = ((t.toDouble() + b.toDouble()) / 2 / height * 1000).toInt()
            return gson.toJson(mapOf("action_type" to "do", "action" to "tap", "element" to listOf(x, y), "description" to "点击「$text」"))
        }
        return gson.toJson(mapOf("action_type" to "finish", "message" to "当前界面上找不到「$subtask」，已执行 $done 步"))
    }

    private fun screenshotSteps(prompt: String): String {
        val description = line(prompt, "任务描述：")
        val size = Regex("""截图尺寸：(\d+)x(\d+)""").find(prompt)?.destructured
        val width = size?.component1()?.toInt() ?: 1080
        val height = size?.component2()?.toInt() ?: 1920
        val parts = clauses(description).ifEmpty { listOf(description) }
        return gson.toJson(parts.mapIndexed { index, part ->
            mapOf("type" to "click", "description" to part, "x" to width / 2, "y" to height * (index + 1) / (parts.size + 1))
        })
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ChatModelServer().start(args.firstOrNull()?.toInt() ?: 0)
            println("Chat-model stand-in listening at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
