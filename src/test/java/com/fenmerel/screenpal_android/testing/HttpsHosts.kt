package com.fenmerel.screenpal_android.testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.rules.ExternalResource

/**
 * HTTPS on this machine for the host names that the app's code names in constant URLs
 * (https://models.example/..., https://dashscope.aliyuncs.com/...), without changing them.
 *
 * The test JVM resolves those names to 127.0.0.1 through `-Djdk.net.hosts.file`
 * (src/test/resources/hosts, in surefire's argLine and the launcher's); this server listens on
 * 127.0.0.1:443 with a certificate made at run time (keytool) for every name in that file, and
 * makes this JVM trust it: the default SSLContext, HttpsURLConnection's default factory and
 * `javax.net.ssl.trustStore` (which OkHttp reads). Each request goes to the handler registered
 * for its Host header; other hosts get 404.
 *
 * In a test: `@get:Rule(order = 0) val https = HttpsHostsRule("models.example" to handler)`;
 * elsewhere (the launcher): `HttpsHosts.start(mapOf(...))` and `HttpsHosts.stop()`.
 * A plain-HTTP stand-in on this machine can be put behind a host with `HttpsHosts.forwardTo(url)`.
 */
object HttpsHosts {
    private const val PASSWORD = "standin"
    private val handlers = ConcurrentHashMap<String, HttpHandler>()
    private var server: HttpsServer? = null
    private val sslContext: SSLContext by lazy { makeContext() }
    private lateinit var trustFile: File

    /** Registers [hosts] and starts the server if it is not running (waits up to 2 min for port 443). */
    @Synchronized
    fun start(hosts: Map<String, HttpHandler>) {
        handlers.putAll(hosts)
        if (server != null) return
        trustInThisJvm(sslContext)
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
                    httpsConfigurator = HttpsConfigurator(sslContext)
                    createContext("/") { exchange -> dispatch(exchange) }
                    executor = Executors.newCachedThreadPool()
                    start()
                }
                return
            } catch (e: BindException) {
                // another test JVM on this machine holds the port for a while
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    @Synchronized
    fun stop() {
        handlers.clear()
        server?.stop(0)
        server = null
    }

    /** A handler that passes each request on to [baseUrl] + its path (a plain-HTTP stand-in here). */
    fun forwardTo(baseUrl: String): HttpHandler = HttpHandler { exchange ->
        val target = URL(baseUrl.trimEnd('/') + exchange.requestURI.toString())
        val conn = target.openConnection() as HttpURLConnection
        conn.requestMethod = exchange.requestMethod
        exchange.requestHeaders.forEach { (name, values) ->
            if (!name.equals("Host", true) && !name.equals("Content-Length", true)) {
                values.forEach { conn.addRequestProperty(name, it) }
            }
        }
        val body = exchange.requestBody.readBytes()
        if (body.isNotEmpty()) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        val reply = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
        conn.headerFields.forEach { (name, values) ->
            if (name != null && !name.equals("Content-Length", true) && !name.equals("Transfer-Encoding", true)) {
                exchange.responseHeaders[name] = values
            }
        }
        exchange.sendResponseHeaders(code, if (reply.isEmpty()) -1 else reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    private fun dispatch(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':')?.lowercase()
        val handler = host?.let { handlers[it] }
        if (handler == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        handler.handle(exchange)
    }

    /** Names mapped in the JVM's hosts file (all of them go into the certificate). */
    private fun hostNames(): List<String> {
        val file = System.getProperty("jdk.net.hosts.file")?.let(::File)
            ?: error("run with -Djdk.net.hosts.file (see pom.xml)")
        return file.readLines()
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() }
            .flatMap { it.split(Regex("\\s+")).drop(1) }
            .distinct()
    }

    private fun makeContext(): SSLContext {
        val keyFile = File.createTempFile("https-hosts-key", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val names = hostNames()
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "2", "-dname", "CN=${names.first()}",
            "-ext", "SAN=" + names.joinToString(",") { "dns:$it" },
            "-keystore", keyFile.path, "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $log" }

        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(keyFile).use { keyStore.load(it, PASSWORD.toCharArray()) }
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, PASSWORD.toCharArray())
            setCertificateEntry("server", keyStore.getCertificate("server"))
        }
        trustFile = File.createTempFile("https-hosts-trust", ".p12")
        FileOutputStream(trustFile).use { trustStore.store(it, PASSWORD.toCharArray()) }
        trustFile.deleteOnExit(); keyFile.deleteOnExit()

        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD.toCharArray())
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trustStore)
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, tmf.trustManagers, null)
        return context
    }

    /** Makes this JVM's HTTPS clients trust [context]'s certificate (and only it). */
    private fun trustInThisJvm(context: SSLContext) {
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }
}

/** Serves [hosts] over HTTPS for the duration of a test (see [HttpsHosts]). */
class HttpsHostsRule(private vararg val hosts: Pair<String, HttpHandler>) : ExternalResource() {
    override fun before() = HttpsHosts.start(hosts.toMap())
    override fun after() = HttpsHosts.stop()
}
