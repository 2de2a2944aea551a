/*
 * Downloads a list of named files into one directory, one at a time. Each file is streamed into a
 * ".downloading" temp file and renamed onto its destination only after an optional SHA-256 check
 * passes. downloadFromUrls drives the loop and builds Progress values. downloadOne handles
 * skipping files that are already present, HTTP Range resume and streaming. sha256Hex and
 * verifySha256 compute and compare digests. A file named tokenizer.txt has its line endings
 * rewritten to "\n" after each pass, and any exception stops the remaining files.
 */
package com.fenmerel.screenpal_android.core.ondevice

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 将模型文件逐个下载到 [modelDir]，支持断点续传与可选的 SHA-256 校验。
 */
class ModelDownloader(private val modelDir: File) {

    /**
     * fileIndex counts from 1, and totalBytes is null when the server sends no positive content
     * length.
     */
    data class Progress(
        val fileName: String,
        val fileIndex: Int,
        val fileCount: Int,
        /** 本 URL 内累计写入磁盘的字节（含断点续传起点，若有） */
        val bytesRead: Long,
        val totalBytes: Long?,
    )

    fun ensureDir() {
        modelDir.mkdirs()
    }

    /** (文件名, URL) 列表，可选按文件名对应的 SHA-256（hex，比较时忽略大小写）。 */
    fun downloadFromUrls(
        urls: List<Pair<String, String>>,
        expectedSha256: Map<String, String>,
        onProgress: (Progress) -> Unit,
    ) {
        ensureDir()
        val n = urls.size
        urls.forEachIndexed { idx, (name, url) ->
            val dest = File(modelDir, name)
            downloadOne(
                urlString = url,
                dest = dest,
                // A tokenizer.txt already on disk was normalized after its check, so it no longer
                // has the served file's hash and is not checked again.
                expectedSha256 = expectedSha256[name].takeUnless { name == "tokenizer.txt" && dest.length() > 0L },
                onProgress = { bytesRead, totalBytes ->
                    onProgress(
                        Progress(
                            fileName = name,
                            fileIndex = idx + 1,
                            fileCount = n,
                            bytesRead = bytesRead,
                            totalBytes = totalBytes,
                        ),
                    )
                },
            )
            // This runs after every file, including one skipped as already present; a file with no
            // carriage returns is left untouched.
            if (name == "tokenizer.txt") normalizeTokenizerFile(dest)
        }
    }

    /** 将 `tokenizer.txt` 内的 `\r\n` 与单独的 `\r` 统一为 `\n`；有改动时返回 true。 */
    fun normalizeTokenizerFile(tokenizerFile: File): Boolean {
        if (!tokenizerFile.exists() || tokenizerFile.length() == 0L) return false
        val src = tokenizerFile.readBytes()
        // A file with only "\n" endings is not rewritten, so it returns false without any write.
        if (src.none { it == '\r'.code.toByte() }) return false

        // The output never grows, because "\r\n" and a lone "\r" each become one byte. For
        // example, the 6 bytes "a\r\nb\rc" become "a\nb\nc" with j = 5.
        val out = ByteArray(src.size)
        var j = 0
        var i = 0
        while (i < src.size) {
            val b = src[i]
            if (b == '\r'.code.toByte()) {
                out[j++] = '\n'.code.toByte()
                if (i + 1 < src.size && src[i + 1] == '\n'.code.toByte()) {
                    i++
                }
            } else {
                out[j++] = b
            }
            i++
        }

        // Truncating to zero and then writing j bytes drops the tail that the shorter content no
        // longer fills. The rewrite happens in place rather than through a temp file.
        RandomAccessFile(tokenizerFile, "rw").use { raf ->
            raf.setLength(0)
            raf.write(out, 0, j)
        }
        return true
    }

    private fun verifySha256(file: File, expectedHexLower: String) {
        val actual = sha256Hex(file)
        if (!actual.equals(expectedHexLower, ignoreCase = true)) {
            throw IllegalStateException(
                "sha256 mismatch for ${file.name}: expected=$expectedHexLower actual=$actual.",
            )
        }
    }

    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buf = ByteArray(1024 * 1024)
            while (true) {
                val n = fis.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        val hex = md.digest()
        val sb = StringBuilder(hex.size * 2)
        for (b in hex) {
            // Each byte becomes two lowercase hex digits taken from its high and low nibble, so
            // 0x0a gives "0a" and the leading zero is kept.
            sb.append(Integer.toString((b.toInt() shr 4) and 0xf, 16))
            sb.append(Integer.toString(b.toInt() and 0xf, 16))
        }
        return sb.toString()
    }

    private fun downloadOne(
        urlString: String,
        dest: File,
        expectedSha256: String?,
        onProgress: (Long, Long?) -> Unit,
    ) {
        val tmp = File(dest.absolutePath + ".downloading")
        tmp.parentFile?.mkdirs()

        // A non-empty destination is taken as complete and no request is made. A hash mismatch on
        // it throws rather than triggering a new download.
        if (dest.exists() && dest.length() > 0L) {
            if (expectedSha256 != null) {
                verifySha256(dest, expectedSha256)
            }
            return
        }

        // Any leftover temp file length becomes the resume offset for the Range header.
        var resumeFrom = if (tmp.exists()) tmp.length().coerceAtLeast(0L) else 0L
        if (resumeFrom > 0L && expectedSha256 != null) {
            // When a checksum is to be verified, discard any partial file and download from scratch.
            tmp.delete()
            resumeFrom = 0L
        }
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 60_000
            readTimeout = 300_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            if (resumeFrom > 0L) {
                setRequestProperty("Range", "bytes=$resumeFrom-")
            }
        }

        try {
            conn.connect()
            val code = conn.responseCode
            // Status 206 also falls in 200..299, so okFull accepts it; the separate 206 test
            // matters for the resume decision below.
            val okFull = code in 200..299
            val okPartial = code == 206
            if (!okFull && !okPartial) {
                throw IllegalStateException("HTTP $code for $urlString")
            }

            // 服务器不支持 Range 时（常见 200 而不是 206），必须丢弃旧的 .downloading，从头写入
            if (resumeFrom > 0L && code != 206) {
                if (tmp.exists()) tmp.delete()
                resumeFrom = 0L
            }

            val len = conn.contentLengthLong
            val totalAfterConnect: Long? = when {
                // On a 206 response, the content length covers only the remaining bytes, so the
                // total is the offset plus that length, e.g. 1000 + 4000 = 5000.
                len > 0L && resumeFrom > 0L -> resumeFrom + len
                len > 0L -> len
                else -> null
            }

            var total = resumeFrom
            // The temp file is opened in append mode only when resuming, and otherwise it is
            // overwritten.
            BufferedInputStream(conn.inputStream).use { input ->
                FileOutputStream(tmp, resumeFrom > 0L).use { fos ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        fos.write(buf, 0, n)
                        total += n
                        onProgress(total, totalAfterConnect)
                    }
                    fos.flush()
                }
            }
            if (expectedSha256 != null) {
                verifySha256(tmp, expectedSha256)
            }
            // The old destination is removed first so the rename has no existing target. A failed
            // rename throws and leaves the temp file in place.
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) {
                throw IllegalStateException("Rename failed: ${tmp.absolutePath} -> ${dest.absolutePath}")
            }
        } finally {
            // The connection is released on both success and failure.
            conn.disconnect()
        }
    }
}
