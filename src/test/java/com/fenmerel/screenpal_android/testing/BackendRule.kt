package com.fenmerel.screenpal_android.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.network.dto.ModelConfig
import com.fenmerel.screenpal_android.stubs.backend.BackendServer
import com.fenmerel.screenpal_android.util.DeviceUtils
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the backend stand-in in-process on a free loopback port and saves its URL as the app's
 * backend URL setting, so every client the app builds from that setting reaches it.
 *
 * @param reviewers extra device ids holding the reviewer role
 * @param thisDeviceReviews whether this device (DeviceUtils.getDeviceId) is a reviewer
 * @param executorModel the executor model init_config hands out (e.g. the chat-model stand-in)
 */
fun startBackendStandIn(
    context: Context,
    reviewers: Set<String> = emptySet(),
    thisDeviceReviews: Boolean = false,
    executorModel: ModelConfig? = null,
): BackendServer {
    val reviewerIds = if (thisDeviceReviews) reviewers + DeviceUtils.getDeviceId(context) else reviewers
    val server = BackendServer(reviewerDeviceIds = reviewerIds, executorModel = executorModel).start()
    runBlocking { PreferencesRepository(context).saveBackendBaseUrl(server.baseUrl) }
    return server
}

/**
 * JUnit rule around [startBackendStandIn]; give it a lower order than activity or compose rules
 * so the setting is saved before the app's screens start. [executorModel] is read in before(), so
 * it may name a server another rule started.
 */
class BackendRule(
    private val thisDeviceReviews: Boolean = false,
    private val executorModel: () -> ModelConfig? = { null },
) : ExternalResource() {
    lateinit var server: BackendServer
        private set

    override fun before() {
        server = startBackendStandIn(
            ApplicationProvider.getApplicationContext(),
            thisDeviceReviews = thisDeviceReviews,
            executorModel = executorModel(),
        )
    }

    override fun after() {
        server.stop()
    }
}
