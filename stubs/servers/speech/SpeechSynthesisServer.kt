/*
 * Stand-in for the cloud speech synthesis service (Bailian / DashScope streaming TTS, WebSocket
 * endpoint /api-ws/v1/inference) that the app's aliyun voice package (core/tts/AliyunTtsEngine)
 * calls. It speaks the same task protocol (run-task, continue-task, finish-task -> task-started,
 * binary PCM audio, task-finished / task-failed) and synthesises a plain tone per character in the
 * requested voice's sample rate, so the app really receives and plays audio. It runs on this
 * machine; the app reaches it through its model base URL setting (the synthesis host is taken from it).
 */
package com.fenmerel.screenpal_android.stubs.speech

import org.json.JSONObject
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

/**
 * Accepts WebSocket connections on the loopback interface, one daemon thread per connection, and
 * runs the task protocol on each. run-task checks the key and records the model, voice and sample
 * rate, continue-task appends text, and finish-task sends the audio as binary frames, records a
 * Synthesis in syntheses and reports task-finished. Frames are read and written by hand over the
 * raw socket after the upgrade handshake.
 */
class SpeechSynthesisServer(private val apiKey: String) {
    /** One finished synthesis: what was asked and how many bytes of audio were sent. */
    data class Synthesis(val model: String, val voice: String, val text: String, val audioBytes: Int)

    val syntheses = CopyOnWriteArrayList<Synthesis>()
    private lateinit var server: ServerSocket

    /** The base URL to save as the app's model base URL. */
    val baseUrl: String get() = "http://127.0.0.1:${server.localPort}/compatible-mode/v1"

    fun start(port: Int = 0): SpeechSynthesisServer {
        server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread({ socket.use { serve(it) } }, "tts-stand-in-conn").apply { isDaemon = true }.start()
            }
        }, "tts-stand-in").apply { isDaemon = true }.start()
        return this
    }

    fun stop() = server.close()

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = socket.getOutputStream()
        val headers = generateSequence { input.readLineCrLf() }.takeWhile { it.isNotEmpty() }.toList()
        val path = headers.firstOrNull()?.split(" ")?.getOrNull(1)
        val header = { name: String ->
            headers.drop(1).firstOrNull { it.substringBefore(":").equals(name, true) }?.substringAfter(":")?.trim()
        }
        val key = header("Sec-WebSocket-Key")
        if (path != "/api-ws/v1/inference" || key == null) {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        )
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        val authorized = header("Authorization")?.substringAfter(" ")?.trim() == apiKey

        var taskId = ""
        var model = ""
        var voice = ""
        var sampleRate = 22050
        val text = StringBuilder()
        while (true) {
            val (opcode, payload) = readFrame(input) ?: return
            when (opcode) {
                0x8 -> { writeFrame(output, 0x8, payload); return }
                0x9 -> writeFrame(output, 0xA, payload)
                // Only single, unfragmented messages are handled here: continuation frames (opcode
                // 0) match no branch and are dropped, unlike a full WebSocket server, which joins
                // fragments into one message.
                0x1 -> {
                    val message = JSONObject(String(payload))
                    val head = message.getJSONObject("header")
                    val body = message.optJSONObject("payload") ?: JSONObject()
                    taskId = head.optString("task_id")
                    when (head.optString("action")) {
                        "run-task" -> {
                            if (!authorized) {
                                sendEvent(output, taskId, "task-failed", "InvalidApiKey")
                                return
                            }
                            model = body.optString("model")
                            val parameters = body.optJSONObject("parameters") ?: JSONObject()
                            voice = parameters.optString("voice")
                            sampleRate = parameters.optInt("sample_rate", 22050)
                            sendEvent(output, taskId, "task-started")
                        }
                        "continue-task" -> text.append(body.optJSONObject("input")?.optString("text").orEmpty())
                        "finish-task" -> {
                            // This stub returns a generated tone per character rather than speech
                            // as the real service does, and it only records the model and voice
                            // without checking them.
                            val audio = synthesise(text.toString(), sampleRate)
                            audio.asList().chunked(4096).forEach { writeFrame(output, 0x2, it.toByteArray()) }
                            syntheses += Synthesis(model, voice, text.toString(), audio.size)
                            sendEvent(output, taskId, "task-finished")
                        }
                    }
                }
            }
        }
    }

    /** 16-bit little-endian PCM: 60 ms of a tone per character, its pitch taken from the character. */
    private fun synthesise(text: String, sampleRate: Int): ByteArray {
        val perChar = sampleRate * 60 / 1000
        val out = ByteArray(text.length * perChar * 2)
        text.forEachIndexed { index, char ->
            val frequency = 300.0 + (char.code % 40) * 20
            for (i in 0 until perChar) {
                val value = (sin(2 * PI * frequency * i / sampleRate) * 8000).toInt()
                val at = (index * perChar + i) * 2
                out[at] = (value and 0xFF).toByte()
                out[at + 1] = (value shr 8 and 0xFF).toByte()
            }
        }
        return out
    }

    private fun sendEvent(output: OutputStream, taskId: String, event: String, errorCode: String? = null) {
        val head = JSONObject().put("task_id", taskId).put("event", event)
        if (errorCode != null) head.put("error_code", errorCode)
        writeFrame(output, 0x1, JSONObject().put("header", head).put("payload", JSONObject()).toString().toByteArray())
    }

    private fun readFrame(input: DataInputStream): Pair<Int, ByteArray>? = try {
        val first = input.readUnsignedByte()
        val second = input.readUnsignedByte()
        var length = (second and 0x7F).toLong()
        if (length == 126L) length = input.readUnsignedShort().toLong()
        else if (length == 127L) length = input.readLong()
        val mask = if (second and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
        val payload = ByteArray(length.toInt()).also { input.readFully(it) }
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        (first and 0x0F) to payload
    } catch (e: Exception) {
        null
    }

    private fun writeFrame(output: OutputStream, opcode: Int, payload: ByteArray) {
        val head = when {
            payload.size < 126 -> byteArrayOf((0x80 or opcode).toByte(), payload.size.toByte())
            payload.size < 65536 -> byteArrayOf(
                (0x80 or opcode).toByte(), 126, (payload.size shr 8).toByte(), payload.size.toByte(),
            )
            else -> byteArrayOf((0x80 or opcode).toByte(), 127) + ByteArray(8) { (payload.size.toLong() shr (56 - 8 * it)).toByte() }
        }
        synchronized(output) {
            output.write(head + payload)
            output.flush()
        }
    }

    private fun DataInputStream.readLineCrLf(): String? {
        val line = StringBuilder()
        while (true) {
            val c = read()
            if (c == -1) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}
