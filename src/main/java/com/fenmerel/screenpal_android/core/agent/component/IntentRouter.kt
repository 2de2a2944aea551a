/*
 * Routes a user's request into one of three intent categories (CONTROL, QA or CHAT) by asking a
 * language model and parsing its JSON reply. classify builds a fixed instruction prompt, appends
 * it after the earlier conversation messages, and sends it to the on-device model or to a remote
 * endpoint from the model configuration. The raw reply is trimmed to its outermost braces, parsed
 * as JSON and mapped onto IntentResult. A reply that cannot be parsed becomes an ambiguous CONTROL
 * result with a canned clarifying question. No state is kept between calls beyond the constructor
 * arguments.
 */
package com.fenmerel.screenpal_android.core.agent.component

import android.content.Context
import com.fenmerel.screenpal_android.config.LlmModel
import com.fenmerel.screenpal_android.config.ModelConfigManager
import com.fenmerel.screenpal_android.core.llm.ModelClient
import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.dto.ChatMessage
import com.fenmerel.screenpal_android.network.dto.ContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class IntentRouter(
    private val context: Context,
    private val preferencesRepository: PreferencesRepository,
) {

    enum class IntentType {
        CONTROL,
        QA,
        CHAT,
    }

    /**
     * Parsing turns blank strings and a missing or non-numeric confidence into null. The
     * parse-failure fallback instead sets answer to an empty string.
     */
    data class IntentResult(
        val type: IntentType,
        val ambiguous: Boolean = false,
        val clarifyQuestion: String? = null,
        val answer: String? = null,
        val confidence: Double? = null,
    )

    /** [history]: the conversation's earlier messages, sent before the prompt. */
    suspend fun classify(
        userInput: String,
        preferOnDevice: Boolean,
        history: List<ChatMessage> = emptyList(),
    ): IntentResult {
        val prompt = buildPrompt(userInput)
        val raw =
            if (preferOnDevice && OnDeviceQwenExecutorManager.isModelDownloaded(context)) {
                classifyOnDevice(prompt, history)
            } else {
                classifyRemote(prompt, history)
            }

        return parseResultOrFallback(raw)
    }

    private fun buildPrompt(userInput: String): String {
        return """
你是一个意图判别器。你的工作是把用户输入路由到三类之一：
- CONTROL：需要你操作手机完成的任务（例如打开App、搜索、下单、发消息、设置等）
- QA：知识问答/信息解释（不需要操作手机）
- CHAT：闲聊/情绪/打招呼（不需要操作手机）

如果属于 CONTROL，但用户指令过于模糊、无法直接执行，请设置 ambiguous=true，并用中文提出补充问题 clarify_question。
例如：用户说“我要点个外卖”，需要追问“哪个平台（美团/饿了么/抖音）？想点什么？地址是否确认？”。

输出要求：
- 只能输出一个 JSON 对象，禁止输出其它文字
- JSON schema：
{
  "type": "CONTROL|QA|CHAT",
  "ambiguous": true/false,
  "clarify_question": "当 ambiguous=true 时必填，否则为空字符串",
  "answer": "当 type=QA 或 CHAT 时必填，否则为空字符串",
  "confidence": 0.0
}

用户输入：$userInput
""".trimIndent()
    }

    private suspend fun classifyOnDevice(prompt: String, history: List<ChatMessage>): String =
        withContext(Dispatchers.Default) {
            // The model is made ready before generation is requested. The token timeouts are 5000
            // ms to the first token and 3000 ms between tokens, with a 15000 ms limit for the
            // whole request.
            OnDeviceQwenExecutorManager.ensureReady(context)
            // The history comes first and the prompt goes last, as a single text item with the
            // user role.
            val messages =
                history +
                    ChatMessage(
                        role = "user",
                        content = listOf(ContentItem(type = "text", text = prompt)),
                    )
            OnDeviceQwenExecutorManager.generateAction(
                messages = messages,
                debugLog = false,
                firstTokenTimeoutMs = 5000L,
                interTokenTimeoutMs = 3000L,
                requestTimeoutMs = 15000L,
            )
        }

    private suspend fun classifyRemote(prompt: String, history: List<ChatMessage>): String {
        val executorConfig =
            ModelConfigManager.getExecutorConfig(context)
                ?: error("无法获取模型配置，请检查网络连接")

        // A new client is created for every classification.
        val modelClient = ModelClient(executorConfig.baseUrl)
        val messages =
            history +
                ChatMessage(
                    role = "user",
                    content = listOf(ContentItem(type = "text", text = prompt)),
                )
        return modelClient.chatCompletionSimple(
            messages = messages,
            model = LlmModel.QWEN_FLASH.value,
            apiKey = executorConfig.apiKey,
        )
    }

    private fun parseResultOrFallback(raw: String): IntentResult {
        val jsonText = extractJsonObject(raw)
        val obj =
            if (jsonText != null) {
                // Malformed JSON yields null instead of throwing, which leads to the fallback
                // below.
                runCatching { JSONObject(jsonText) }.getOrNull()
            } else {
                null
            }

        if (obj == null) {
            // 解析失败：默认走 CONTROL，并请用户补充关键信息
            return IntentResult(
                type = IntentType.CONTROL,
                ambiguous = true,
                clarifyQuestion = "我没完全理解你的指令。你希望我在手机上完成什么具体操作？请补充一下关键信息。",
                answer = "",
            )
        }

        val type =
            when (obj.optString("type").trim().uppercase()) {
                "QA" -> IntentType.QA
                "CHAT" -> IntentType.CHAT
                else -> IntentType.CONTROL
            }
        val ambiguous = obj.optBoolean("ambiguous", false)
        val clarifyQuestion = obj.optString("clarify_question").takeIf { it.isNotBlank() }
        val answer = obj.optString("answer").takeIf { it.isNotBlank() }
        // NaN marks an absent or non-numeric confidence, which then becomes null.
        val confidence = obj.optDouble("confidence", Double.NaN).takeIf { !it.isNaN() }
        return IntentResult(
            type = type,
            ambiguous = ambiguous,
            clarifyQuestion = clarifyQuestion,
            answer = answer,
            confidence = confidence,
        )
    }

    private fun extractJsonObject(text: String): String? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // The slice runs from the first '{' to the last '}', so prose or code fences around the
        // object are dropped and nested objects stay whole. For example, "ok {\"type\":\"QA\"}."
        // gives start 3 and the index of the final brace. A missing brace, or a '}' only before
        // the first '{', returns null.
        if (start < 0 || end <= start) return null
        return text.substring(start, end + 1).trim()
    }
}
