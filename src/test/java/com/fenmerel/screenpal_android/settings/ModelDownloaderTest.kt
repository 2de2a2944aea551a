/*
 * Tests ModelDownloader against a local model-file server reached over HTTPS through a host
 * mapping for "models.example". Each test writes into its own temporary folder, and shows from the
 * files left behind and the requests logged that a partial download stays in "<name>.downloading",
 * that a second run sends a Range header to resume it, and that the finished file takes the plain
 * name. The SHA-256 map is optional per file; as the tests use it, uppercase and lowercase hex
 * both pass.
 */
package com.fenmerel.screenpal_android.settings

import com.fenmerel.screenpal_android.core.ondevice.ModelDownloader
import com.fenmerel.screenpal_android.stubs.modelfiles.ModelFileServer
import com.fenmerel.screenpal_android.testing.HttpsHostsRule
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** J11: the model download's resume (Range) and its optional SHA-256 check, from the manager's own host. */
class ModelDownloaderTest {
    private val files = ModelFileServer()
    /**
     * Requests for this host go to the local server, and its requests log serves the assertions.
     */
    @get:Rule val https = HttpsHostsRule("models.example" to files)
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Pairs the file name with its full URL, which is the shape downloadFromUrls takes.
     */
    private fun url(name: String) = name to "https://models.example/mai2b/Qwen3-4B-Instruct-2507-MNN/$name"

    @Test fun aDownloadThatStopsPartWayResumesFromWhereItStopped() {
        val dir = tmp.newFolder()
        val urls = listOf(url("llm.mnn.weight"))
        // The server's next response for this file stops after 40,000 bytes.
        files.cutNext("llm.mnn.weight", 40_000)
        // The cut download throws IOException and keeps the 40,000 bytes it got in the
        // .downloading file.
        assertThrows(IOException::class.java) { ModelDownloader(dir).downloadFromUrls(urls, emptyMap()) {} }
        assertEquals(40_000L, File(dir, "llm.mnn.weight.downloading").length())
        assertFalse(File(dir, "llm.mnn.weight").exists())

        val progress = ArrayList<ModelDownloader.Progress>()
        ModelDownloader(dir).downloadFromUrls(urls, emptyMap()) { progress += it }
        // The second run asks only for the rest, from byte 40000 on.
        assertEquals("bytes=40000-", files.requests.last().range)
        val whole = files.files.getValue("llm.mnn.weight")
        assertArrayEquals(whole, File(dir, "llm.mnn.weight").readBytes())
        assertEquals(whole.size.toLong(), progress.last().bytesRead)
        // Progress reports the whole file size, not just the resumed part.
        assertEquals(whole.size.toLong(), progress.last().totalBytes)
        assertFalse(File(dir, "llm.mnn.weight.downloading").exists())
    }

    @Test fun aWrongSha256FailsAndTheRightOnePasses() {
        val dir = tmp.newFolder()
        val urls = listOf(url("config.json"))
        val wrong = assertThrows(IllegalStateException::class.java) {
            // Sixty-four zeros are a well-formed hex digest that fails to match, so the call
            // throws and the file is not kept.
            ModelDownloader(dir).downloadFromUrls(urls, mapOf("config.json" to "0".repeat(64))) {}
        }
        assertTrue(wrong.message!!.contains("sha256 mismatch"))
        assertFalse(File(dir, "config.json").exists())

        val data = files.files.getValue("config.json")
        // An uppercase hex digest is accepted.
        val right = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02X".format(it) }
        ModelDownloader(dir).downloadFromUrls(urls, mapOf("config.json" to right)) {}
        assertArrayEquals(data, File(dir, "config.json").readBytes())
    }

    @Test fun theTokenizerIsNormalizedAfterItsCheckAndIsEnsuredAgain() {
        val dir = tmp.newFolder()
        val urls = listOf(url("tokenizer.txt"))
        val served = files.files.getValue("tokenizer.txt")
        val hash = mapOf("tokenizer.txt" to MessageDigest.getInstance("SHA-256").digest(served).joinToString("") { "%02x".format(it) })
        ModelDownloader(dir).downloadFromUrls(urls, hash) {}
        ModelDownloader(dir).downloadFromUrls(urls, hash) {}
        // The check runs on the bytes as served; the file kept afterwards has CRLF replaced by LF.
        assertEquals(String(served).replace("\r\n", "\n"), File(dir, "tokenizer.txt").readText())
        // The second run sends no request, so the normalized file still counts as downloaded.
        assertEquals(1, files.requests.size)
    }
}
