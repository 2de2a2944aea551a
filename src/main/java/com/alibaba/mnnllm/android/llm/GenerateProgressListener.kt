/*
 * Callback handed to native generation, receiving each streamed text chunk.
 */
package com.alibaba.mnnllm.android.llm

fun interface GenerateProgressListener {
    fun onProgress(content: String?): Boolean
}
