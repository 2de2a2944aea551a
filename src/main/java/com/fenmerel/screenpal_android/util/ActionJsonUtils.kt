/*
 * Pulls the JSON part out of model output, first through a fenced code block and then by bracket
 * matching.
 */
package com.fenmerel.screenpal_android.util

/**
 * 从模型输出中取出 JSON。
 */
object ActionJsonUtils {

    private val fencedBlock = Regex("```(?:json|JSON)?\\s*([\\s\\S]*?)```")

    /**
     * 取出文本里的 JSON：优先取 ``` 代码块中的内容，再取第一个 { 或 [ 起到与之配对的括号为止的部分
     * （跳过字符串里的括号）；都没有时返回去掉首尾空白的原文。
     */
    fun extractJsonFromText(text: String): String {
        // The fenced block wins when one exists; an unclosed fence falls back to the whole trimmed
        // text.
        val source = fencedBlock.find(text)?.groupValues?.get(1)?.trim() ?: text.trim()
        val start = source.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return source
        // Braces and brackets share one depth counter, and their kinds are not paired. For
        // example, 'ok {"a":"}"} end' skips the quoted '}' and returns {"a":"}"}.
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until source.length) {
            val c = source[i]
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{', '[' -> depth++
                '}', ']' -> {
                    depth--
                    if (depth == 0) return source.substring(start, i + 1)
                }
            }
        }
        // When the brackets never balance, everything from the first opener to the end is
        // returned.
        return source.substring(start)
    }
}
