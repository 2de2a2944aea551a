/*
 * Holds the button actions and labels for the on-device model test card. Each action cancels the
 * job stored in runningJob and then launches a new job on Dispatchers.IO, which it stores back in
 * runningJob, so the card tracks one job at a time. Model calls go to OnDeviceQwenExecutorManager
 * on IO. Every write to Compose state is switched to Main first. The two test runners share one
 * sequence: parse the timeout, reset the UI on Main, check that the model is downloaded, call
 * ensureReady, generate under withTimeout, and finally stop the timer in a finally block.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/*
 * 端侧模型验证卡片（V2OnDeviceModelTestOutlinedCardContent）的按钮动作与文案。
 * 模型工作在 IO 上执行，界面状态在 Main 上写入；每个动作先取消卡片上正在执行的任务。
 */

/** 重新读取模型是否已下载、是否已加载。 */
internal fun refreshModelStatus(
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
) {
    // Both values are read fresh from the manager, so this can be called at any time to resync the
    // flags after a load, an unload or a failure.
    isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
    isLoaded.value = OnDeviceQwenExecutorManager.isReady()
}

/** 超时输入按秒解析并限制在 1..600，无法解析时为 60 秒。 */
private fun parseTimeoutSeconds(text: MutableState<String>): Long =
    text.value.toLongOrNull()?.coerceIn(1, 600) ?: 60L

/**
 * Loads the model in the background and reports one of three outcomes to status: not downloaded,
 * the boolean result of ensureReady, or the thrown exception.
 */
internal fun loadModel(
    scope: CoroutineScope,
    runningJob: MutableState<Job?>,
    context: Context,
    status: MutableState<String>,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
) {
    // cancel() only requests cancellation and does not wait. The old job may still be finishing
    // while the new one starts.
    runningJob.value?.cancel()
    runningJob.value = scope.launch(Dispatchers.IO) {
        withContext(Dispatchers.Main) { setLoadingStatus(status) }
        // Returns early when the file is absent, so ensureReady is never reached for a model that
        // is not on the device.
        if (!OnDeviceQwenExecutorManager.isModelDownloaded(context)) {
            withContext(Dispatchers.Main) { setNotDownloadedStatus(context, isDownloaded, isLoaded, status) }
            return@launch
        }
        try {
            val ok = OnDeviceQwenExecutorManager.ensureReady(context)
            withContext(Dispatchers.Main) { setLoadResultStatus(ok, context, isDownloaded, isLoaded, status) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { setLoadErrorStatus(e, context, isDownloaded, isLoaded, status) }
        }
    }
}

/**
 * Unloading follows the same cancel-then-launch pattern, so a running test is cancelled before
 * release is called.
 */
internal fun unloadModel(
    scope: CoroutineScope,
    runningJob: MutableState<Job?>,
    context: Context,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    status: MutableState<String>,
) {
    runningJob.value?.cancel()
    runningJob.value = scope.launch(Dispatchers.IO) {
        // Any failure from release is swallowed, so the status refresh below still runs and the
        // flags reflect whatever state the manager is left in.
        runCatching { OnDeviceQwenExecutorManager.release() }
        withContext(Dispatchers.Main) {
            refreshAfterUnload(context, isDownloaded, isLoaded, status, ::refreshModelStatus)
        }
    }
}

/**
 * 以 prompt 原文单次生成：输出流式显示，完成后写入结构化结果；超时或失败时复位会话并显示原因。
 */
internal fun runTest(
    scope: CoroutineScope,
    runningJob: MutableState<Job?>,
    context: Context,
    timeoutSecondsText: MutableState<String>,
    isRunning: MutableState<Boolean>,
    status: MutableState<String>,
    output: MutableState<String>,
    outputStruct: MutableState<String>,
    selectedTabIndex: MutableState<Int>,
    startMs: MutableLongState,
    endMs: MutableLongState,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    prompt: MutableState<String>,
) {
    runningJob.value?.cancel()
    runningJob.value = scope.launch(Dispatchers.IO) {
        // Parsed inside the job so the current field text is used. For example, "30" gives 30
        // seconds and a 30000 ms limit, and "abc" falls back to 60 seconds.
        val timeoutSeconds = parseTimeoutSeconds(timeoutSecondsText)
        withContext(Dispatchers.Main) {
            runTestStart(isRunning, status, output, outputStruct, selectedTabIndex, startMs, endMs)
        }
        try {
            if (!OnDeviceQwenExecutorManager.isModelDownloaded(context)) {
                withContext(Dispatchers.Main) { showModelNotDownloaded(context, isDownloaded, isLoaded, status) }
                return@launch
            }
            // ensureReady either loads the model or confirms it is already loaded. A false result
            // ends the run before any generation starts.
            if (!OnDeviceQwenExecutorManager.ensureReady(context)) {
                withContext(Dispatchers.Main) { showModelLoadFailed(context, isDownloaded, isLoaded, status) }
                return@launch
            }
            // A fresh builder and length counter are made for each run and handed to
            // generateStructWithOutput, so a second run never appends to output left over from a
            // first.
            val builder = StringBuilder()
            val lastOutputLength = Ref.IntRef()
            val struct = withTimeout(timeoutSeconds * 1000L) {
                generateStructWithOutput(prompt, builder, lastOutputLength, scope, output)
            }
            withContext(Dispatchers.Main) {
                runTestFinish(
                    struct.output, output, struct, prompt, outputStruct, context,
                    isDownloaded, isLoaded, endMs, status, selectedTabIndex
                )
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException must be caught before the general Exception branch. In
            // both branches the session is reset so an unfinished generation does not carry into
            // the next run.
            runCatching { OnDeviceQwenExecutorManager.reset() }
            withContext(Dispatchers.Main) {
                appendTimeout(timeoutSeconds, output)
                runTestError(e, context, isDownloaded, isLoaded, endMs, status, selectedTabIndex)
            }
        } catch (e: Exception) {
            runCatching { OnDeviceQwenExecutorManager.reset() }
            withContext(Dispatchers.Main) {
                runTestError(e, context, isDownloaded, isLoaded, endMs, status, selectedTabIndex)
            }
        } finally {
            // NonCancellable is needed because a job cancelled by another button would make a
            // plain withContext throw at once. Without it, runTestStop would be skipped and
            // isRunning could stay true.
            withContext(NonCancellable + Dispatchers.Main) { runTestStop(isRunning, endMs, startMs) }
        }
    }
}

/**
 * 递增上下文压测：对话历史逐轮累积，依次达到 1、2、4、8 轮，每轮记录 prompt 长度、耗时与回复；
 * 某一轮超时即复位会话并中止。
 */
internal fun runIncrementalContextTest(
    scope: CoroutineScope,
    runningJob: MutableState<Job?>,
    context: Context,
    timeoutSecondsText: MutableState<String>,
    isRunning: MutableState<Boolean>,
    status: MutableState<String>,
    output: MutableState<String>,
    outputStruct: MutableState<String>,
    selectedTabIndex: MutableState<Int>,
    startMs: MutableLongState,
    endMs: MutableLongState,
    isDownloaded: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
) {
    runningJob.value?.cancel()
    runningJob.value = scope.launch(Dispatchers.IO) {
        val timeoutSeconds = parseTimeoutSeconds(timeoutSecondsText)
        withContext(Dispatchers.Main) {
            startIncrementalContextTest(isRunning, status, output, outputStruct, selectedTabIndex, startMs, endMs)
        }
        try {
            if (!OnDeviceQwenExecutorManager.isModelDownloaded(context)) {
                withContext(Dispatchers.Main) { modelNotDownloaded(context, isDownloaded, isLoaded, status) }
                return@launch
            }
            if (!OnDeviceQwenExecutorManager.ensureReady(context)) {
                withContext(Dispatchers.Main) { modelLoadFailed(context, isDownloaded, isLoaded, status) }
                return@launch
            }
            // The history starts with one system message. User and assistant turns are appended to
            // it, so every round's prompt contains all earlier turns.
            val messages = mutableListOf("system" to "你是一个有帮助的中文助手。请用中文回答。")
            var round = 0
            // round is not reset between targets, so the loop runs 8 rounds in total, not 1+2+4+8.
            // Target 1 runs round 1, target 2 runs round 2, target 4 runs rounds 3 and 4, and
            // target 8 runs rounds 5 to 8.
            for (targetRounds in listOf(1, 2, 4, 8)) {
                withContext(Dispatchers.Main) { appendContextTarget(targetRounds, output) }
                while (round < targetRounds) {
                    round++
                    messages.add("user" to "第${round}轮：请用一句中文回答（不超过25字）。")
                    // At round n the prompt holds the system message, n user turns and n-1
                    // assistant replies. prompt_len therefore grows each round.
                    val promptForModel = buildChatMlPrompt(messages)
                    withContext(Dispatchers.Main) {
                        appendHeader("[Round $round] prompt_len=${promptForModel.length}\n", output)
                    }
                    val roundStartMs = System.currentTimeMillis()
                    // Each round gets its own full timeout, because the limit is applied per
                    // generateReply call and not to the whole test.
                    val reply = try {
                        withTimeout(timeoutSeconds * 1000L) { generateReply(promptForModel, StringBuilder()) }
                    } catch (e: TimeoutCancellationException) {
                        runCatching { OnDeviceQwenExecutorManager.reset() }
                        withContext(Dispatchers.Main) {
                            appendTimeout(timeoutSeconds, output)
                            failIncrementalContextTest(e, context, isDownloaded, isLoaded, endMs, status, selectedTabIndex)
                        }
                        // A timed-out round ends the whole test. Later targets are not attempted,
                        // and the finally block still stops the timer.
                        return@launch
                    }
                    val costMs = System.currentTimeMillis() - roundStartMs
                    withContext(Dispatchers.Main) { appendResultSummary(costMs, reply, output) }
                    // The reply is trimmed before it joins the history. Only the next round's
                    // prompt sees the trimmed text, while the summary above shows the untrimmed
                    // reply.
                    messages.add("assistant" to reply.trim())
                }
            }
            withContext(Dispatchers.Main) {
                finishIncrementalContextTest(context, isDownloaded, isLoaded, endMs, status, selectedTabIndex)
            }
        } catch (e: Exception) {
            runCatching { OnDeviceQwenExecutorManager.reset() }
            withContext(Dispatchers.Main) {
                failIncrementalContextTest(e, context, isDownloaded, isLoaded, endMs, status, selectedTabIndex)
            }
        } finally {
            // Same NonCancellable guard as in runTest, so the timer stops and isRunning clears
            // even after cancellation.
            withContext(NonCancellable + Dispatchers.Main) { stopRunTimer(isRunning, endMs, startMs) }
        }
    }
}

/** 取消按钮：复位会话，使正在进行的生成在下一个 token 处结束。 */
internal suspend fun cancelTask() {
    runCatching { OnDeviceQwenExecutorManager.reset() }
}

@Composable
internal fun LoadModelLabel() {
    Text("加载模型")
}

@Composable
internal fun UnloadModelLabel() {
    Text("卸载模型")
}

@Composable
internal fun RunTestLabel() {
    Text("运行")
}

@Composable
internal fun IncrementalContextTestLabel() {
    Text("增量上下文测试")
}

@Composable
internal fun CancelTaskLabel() {
    Text("取消")
}
