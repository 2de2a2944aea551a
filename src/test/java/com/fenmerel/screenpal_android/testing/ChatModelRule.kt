package com.fenmerel.screenpal_android.testing

import com.fenmerel.screenpal_android.network.dto.ModelConfig
import com.fenmerel.screenpal_android.stubs.model.ChatModelServer
import org.junit.rules.ExternalResource

/** Starts the chat-model stand-in; [config] is the executor model to hand to the backend stand-in. */
fun startChatModelStandIn(): ChatModelServer = ChatModelServer().start()

/** The executor model config naming [server]. */
fun chatModelConfig(server: ChatModelServer) =
    ModelConfig(provider = "stand-in", baseUrl = server.baseUrl, apiKey = "stand-in-key", modelName = "stand-in-executor")

/**
 * JUnit rule around [startChatModelStandIn]; order it before BackendRule:
 * `BackendRule(executorModel = { model.config })`.
 */
class ChatModelRule : ExternalResource() {
    lateinit var server: ChatModelServer
        private set

    val config: ModelConfig get() = chatModelConfig(server)

    override fun before() {
        server = startChatModelStandIn()
    }

    override fun after() {
        server.stop()
    }
}
