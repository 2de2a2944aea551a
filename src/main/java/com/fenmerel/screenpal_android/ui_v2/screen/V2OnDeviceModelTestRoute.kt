/*
 * Runs a debug screen that checks, loads, unloads and runs an on-device language model through
 * OnDeviceQwenExecutorManager and shows what it returns. All screen state lives in remembered
 * Compose state. Each action button cancels the job held in currentJob and launches a new
 * coroutine on Dispatchers.IO, which calls the manager off the main thread and writes results back
 * through withContext(Dispatchers.Main). A single run sends the prompt from the TestCase tab under
 * a timeout and streams deltas into the text tab. The incremental test grows one conversation
 * through buildChatMlPrompt over groups of 1, 2, 4 and 8 rounds, and presetCase fills the prompt
 * editor with fixed conversations built by the same builder.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.core.ondevice.OnDeviceQwenExecutorManager
import com.fenmerel.screenpal_android.ui_v2.util.rememberV2StatusBarTopPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.math.max

/**
 * Keeps all screen state itself and takes only the back callback. The system back gesture and the
 * top bar button both invoke that callback, so results never leave this screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun V2OnDeviceModelTestRoute(
    onBack: () -> Unit
) {
    // Passed to the manager's isModelDownloaded and ensureReady calls inside the coroutines below.
    val context = LocalContext.current
    // Scope tied to this composition, so jobs launched from it are cancelled when the screen
    // leaves composition. The streaming callback also uses it to post text updates.
    val scope = rememberCoroutineScope()
    // Applied as top padding on the TopAppBar, whose own window insets are zeroed below so the
    // status bar gap is counted once.
    val topSpace = rememberV2StatusBarTopPadding()

    // Sends system back to the same callback as the top bar button.
    BackHandler(onBack = onBack)

    // In dark theme the cards use a mostly transparent surfaceVariant, and in light theme a fixed
    // pale color. The status card and both output cards share it.
    val cardColor = if (isSystemInDarkTheme()) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f)
    } else {
        Color(0xFFEEF6FF)
    }

    // 模型是否已下载（本地文件存在）
    val isDownloaded = remember { mutableStateOf(false) }
    // 模型是否已加载到内存
    val isLoaded = remember { mutableStateOf(false) }

    // 用户输入的 prompt（ChatML 格式）
    val prompt = remember {
        // The default prompt is already in ChatML form and ends with an open assistant turn, so
        // the model continues from there. It is edited in tab 1 and sent unchanged by the Run
        // button; the incremental test ignores it.
        mutableStateOf(
            "<|im_start|>system\n" +
                "You are a helpful assistant.\n" +
                "今天的日期是: 2026-01-31\n" +
                "你是阿宝，一个能够控制 Android 设备完成任务的智能助手。\n" +
                "<|im_end|>\n" +
                "<|im_start|>user\n" +
                "hello\n" +
                "<|im_end|>\n" +
                "<|im_start|>assistant\n"
        )
    }

    // 超时（秒）
    val timeoutSeconds = remember { mutableStateOf("60") }
    // LLM 回复文本
    val replyText = remember { mutableStateOf("") }
    // Holds the string form of the last single-run result object, shown in tab 2, and is cleared
    // at the start of every run.
    val replyStructJson = remember { mutableStateOf("") }
    // The tab index also picks the content below: 0 shows replyText, 1 shows the preset buttons
    // and prompt editor, and any other value shows the structured output.
    val selectedTabIndex = remember { mutableStateOf(0) } // text, testcase, json
    // 调用耗时（毫秒）：开始/结束
    val startMs = remember { mutableLongStateOf(0L) }
    // Zero means the current run has not finished, so the elapsed figure falls back to the current
    // time.
    val endMs = remember { mutableLongStateOf(0L) }
    // 是否正在运行
    val isRunning = remember { mutableStateOf(false) }
    // 状态提示
    val statusText = remember { mutableStateOf("") }
    // 当前执行的任务 Job
    val currentJob = remember { mutableStateOf<Job?>(null) }

    // 初始加载模型状态
    LaunchedEffect(Unit) {
        // Reads the model state once, when the screen first composes. After that, only the button
        // handlers refresh these two flags.
        isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
        isLoaded.value = OnDeviceQwenExecutorManager.isReady()
    }

    // 耗时（毫秒）：未结束时按当前时间实时计算
    val endEffective = if (endMs.value != 0L) endMs.value else System.currentTimeMillis()
    // Computed only when the screen recomposes. For example, startMs 1000 and endMs 4500 give
    // 3500. Before any run startMs is 0 and the value is 0, and max keeps a clock step backwards
    // from showing a negative number.
    val elapsedMs = if (startMs.value != 0L) max(0L, endEffective - startMs.value) else 0L

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("on-device 模型验证") },
                windowInsets = WindowInsets(0, 0, 0, 0),
                modifier = Modifier.padding(top = topSpace),
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("返回") }
                }
            )
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Status card holding the model flags, the load and unload buttons, the two run
            // buttons with the elapsed time, and any error message.
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.outlinedCardColors(containerColor = cardColor)
            ) {
                // Inner column spacing is separate from the outer 12 dp spacing between the card,
                // the timeout field and the tabs.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // 模型状态
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Text reflects isDownloaded, which only the initial effect and the button
                        // handlers update.
                        Text(
                            text = "已下载模型：${if (isDownloaded.value) "是" else "否"}",
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            text = "已加载：${if (isLoaded.value) "是" else "否"}",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }

                    // 加载/卸载按钮
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Load cancels whatever job is running, including an active run, then
                        // loads the model on IO if its file exists.
                        Button(
                            onClick = {
                                currentJob.value?.cancel()
                                currentJob.value = scope.launch(Dispatchers.IO) {
                                    // Exceptions from the manager land in the catch, which
                                    // re-reads both flags so a partly finished load still shows
                                    // its real state.
                                    try {
                                        withContext(Dispatchers.Main) {
                                            // Clears the previous error before trying, so a stale
                                            // message does not stay after a later success.
                                            statusText.value = ""
                                        }
                                        // 本地模型文件不存在时仅刷新状态
                                        if (!OnDeviceQwenExecutorManager.isModelDownloaded(context)) {
                                            // Without a local model file nothing is loaded; the
                                            // flags are only refreshed and the job ends.
                                            withContext(Dispatchers.Main) {
                                                isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                                isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            }
                                            return@launch
                                        }
                                        // ensureReady is called on the IO thread because loading
                                        // can block. Its Boolean result is shown directly as the
                                        // loaded flag.
                                        val ready = OnDeviceQwenExecutorManager.ensureReady(context)
                                        withContext(Dispatchers.Main) {
                                            isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                            isLoaded.value = ready
                                        }
                                    } catch (e: Exception) {
                                        withContext(Dispatchers.Main) {
                                            // A null exception message leaves the error text
                                            // empty, so no error row appears even though loading
                                            // failed.
                                            statusText.value = e.message ?: ""
                                            isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                            isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                        }
                                    }
                                }
                            }
                        ) { Text("加载模型") }

                        // Pushes the unload button to the far end of the row.
                        Spacer(Modifier.weight(1f))

                        // Unload is always enabled, so it can also cancel a running generation
                        // before releasing the model.
                        Button(
                            enabled = true,
                            onClick = {
                                currentJob.value?.cancel()
                                currentJob.value = scope.launch(Dispatchers.IO) {
                                    // Failures from release are swallowed. The flags are re-read
                                    // afterwards either way, so the display follows the manager's
                                    // actual state.
                                    runCatching {
                                        OnDeviceQwenExecutorManager.release()
                                    }
                                    withContext(Dispatchers.Main) {
                                        isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                        isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                    }
                                }
                            }
                        ) { Text("卸载模型") }
                    }

                    // 运行
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // 一键运行
                        Button(
                            enabled = !isRunning.value,
                            onClick = {
                                currentJob.value?.cancel()
                                currentJob.value = scope.launch(Dispatchers.IO) {
                                    // Parses the timeout field. Blank or non-numeric text gives
                                    // 60000 ms, and numbers are clamped to 1..600 seconds, so "0"
                                    // gives 1000 ms and "900" gives 600000 ms.
                                    val timeoutMs = timeoutSeconds.value.toLongOrNull()?.coerceIn(1, 600)?.let { it * 1000L } ?: 60_000L
                                    // Collects every streamed delta for this run. It is local to
                                    // the job, so a cancelled run cannot append to a newer run's
                                    // buffer.
                                    val local = StringBuilder()
                                    var deltaCount = 0
                                    try {
                                        // 开始计时并重置输出
                                        withContext(Dispatchers.Main) {
                                            // All resets happen on Main before any model call.
                                            // Setting isRunning disables both run buttons, and
                                            // setting startMs starts the timer.
                                            isRunning.value = true
                                            statusText.value = ""
                                            replyText.value = ""
                                            replyStructJson.value = ""
                                            selectedTabIndex.value = 0 // 重置为文本视图
                                            startMs.value = System.currentTimeMillis()
                                            endMs.value = 0L
                                        }
                                        // 本地模型文件不存在时仅刷新状态
                                        if (!OnDeviceQwenExecutorManager.isModelDownloaded(context)) {
                                            // A missing model file ends the run with only a flag
                                            // refresh and no error message.
                                            withContext(Dispatchers.Main) {
                                                isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                                isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            }
                                            // Returning here still runs the finally block, which
                                            // clears isRunning and stamps endMs.
                                            return@launch
                                        }
                                        // 必要时加载模型
                                        val ready = OnDeviceQwenExecutorManager.ensureReady(context)
                                        // If ensureReady reports failure, the run stops without an
                                        // error message, and only the flags change.
                                        if (!ready) {
                                            withContext(Dispatchers.Main) {
                                                isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                                isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            }
                                            return@launch
                                        }
                                        // Each delta is appended to local, and a snapshot string
                                        // is posted through scope.launch, so the visible text
                                        // grows during generation without the callback switching
                                        // threads itself. A timeout throws
                                        // TimeoutCancellationException, an Exception subtype, so
                                        // it lands in the catch below.
                                        val result = withTimeout(timeoutMs) {
                                            // 流式生成，增量文本实时显示
                                            OnDeviceQwenExecutorManager.generatePromptWithStruct(
                                                prompt = prompt.value,
                                                onChunk = { delta ->
                                                    deltaCount++
                                                    local.append(delta)
                                                    val text = local.toString()
                                                    scope.launch { replyText.value = text }
                                                }
                                            )
                                        }
                                        // After streaming, the returned output replaces the
                                        // streamed text. What stays on screen is the manager's
                                        // final output rather than the joined deltas.
                                        val output = result.output
                                        withContext(Dispatchers.Main) {
                                            replyText.value = output
                                            // Stores the result object's toString form for tab 2.
                                            replyStructJson.value = result.toString()
                                            isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                            isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            statusText.value = ""
                                            // endMs is set here and again in finally; the later
                                            // stamp is the one that stays.
                                            endMs.value = System.currentTimeMillis()
                                        }
                                    } catch (e: Exception) {
                                        runCatching {
                                            // Resets the manager after any failure, including a
                                            // timeout, before the flags are read. Errors thrown by
                                            // reset itself are ignored.
                                            OnDeviceQwenExecutorManager.reset()
                                        }
                                        withContext(Dispatchers.Main) {
                                            // A null message shows no error row, but the
                                            // structured tab is still selected below.
                                            statusText.value = e.message ?: ""
                                            isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                            isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            selectedTabIndex.value = 2 // 错误时默认结构化视图
                                            endMs.value = System.currentTimeMillis()
                                        }
                                    } finally {
                                        // 结束计时（任务被取消时也要执行）
                                        withContext(NonCancellable + Dispatchers.Main) {
                                            isRunning.value = false
                                            endMs.value = System.currentTimeMillis()
                                        }
                                    }
                                }
                            }
                        ) {
                            // Label follows isRunning, which both run handlers set at start and
                            // clear in finally.
                            Text(if (isRunning.value) "运行中…" else "运行")
                        }

                        // 增量上下文测试：对话历史逐轮累积
                        Button(
                            enabled = !isRunning.value,
                            onClick = {
                                currentJob.value?.cancel()
                                currentJob.value = scope.launch(Dispatchers.IO) {
                                    // Same parsing as the single run but kept in seconds: "abc"
                                    // gives 60 and "0" gives 1. Each round gets this timeout on
                                    // its own, not the whole test.
                                    val timeoutSec = timeoutSeconds.value.toLongOrNull()?.coerceIn(1, 600) ?: 60L
                                    try {
                                        // Clears the previous output, because this test appends a
                                        // round log to replyText rather than replacing it.
                                        withContext(Dispatchers.Main) {
                                            isRunning.value = true
                                            statusText.value = ""
                                            replyText.value = ""
                                            replyStructJson.value = ""
                                            selectedTabIndex.value = 0
                                            startMs.value = System.currentTimeMillis()
                                            endMs.value = 0L
                                        }
                                        // Same guard as the single run: without a model file the
                                        // test does nothing beyond refreshing the flags.
                                        if (!OnDeviceQwenExecutorManager.isModelDownloaded(context)) {
                                            withContext(Dispatchers.Main) {
                                                isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                                isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            }
                                            return@launch
                                        }
                                        // A failed load ends the test quietly, and finally still
                                        // clears isRunning.
                                        val ready = OnDeviceQwenExecutorManager.ensureReady(context)
                                        if (!ready) {
                                            withContext(Dispatchers.Main) {
                                                isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                                isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            }
                                            return@launch
                                        }
                                        // 各组轮数依次递增，历史消息在组之间不清空
                                        val roundCounts = listOf(1, 2, 4, 8)
                                        // The history starts with one system message and is shared
                                        // by all groups, so later groups see every earlier round.
                                        val messages = mutableListOf("system" to "你是一个有帮助的中文助手。请用中文回答。")
                                        // Groups of 1, 2, 4 and 8 rounds make 15 calls in all. At
                                        // the end, messages holds 1 system, 15 user and 15
                                        // assistant entries, 31 in total, and each prompt is
                                        // longer than the one before.
                                        for (rounds in roundCounts) {
                                            for (round in 1..rounds) {
                                                // Round numbers restart at 1 in each group, so the
                                                // same user text repeats across groups.
                                                messages.add("user" to "第${round}轮：请用一句中文回答（不超过25字）。")
                                                // The whole history is rebuilt into a fresh prompt
                                                // every round. prompt_len in the header is its
                                                // character count, which shows how the context
                                                // grows.
                                                val roundPrompt = buildChatMlPrompt(messages)
                                                val header = "\n\n==== Round " + round + "/" + rounds +
                                                    "  prompt_len=" + roundPrompt.length + " ====\n"
                                                // The header is written before generation starts, so
                                                // it shows even if this round then times out.
                                                withContext(Dispatchers.Main) {
                                                    replyText.value += header
                                                }
                                                // Fresh for each round, so each reply contains only
                                                // this call's deltas.
                                                val roundText = StringBuilder()
                                                // Round timing starts just before the call, so it
                                                // covers generation and not the prompt building
                                                // above.
                                                val roundStartMs = System.currentTimeMillis()
                                                try {
                                                    // The returned output is discarded. The reply comes
                                                    // only from the deltas collected in roundText, so it
                                                    // depends on generatePromptWithStruct calling onChunk.
                                                    withTimeout(timeoutSec * 1000L) {
                                                        OnDeviceQwenExecutorManager.generatePromptWithStruct(
                                                            prompt = roundPrompt,
                                                            onChunk = { delta -> roundText.append(delta) }
                                                        ).output
                                                    }
                                                } catch (e: TimeoutCancellationException) {
                                                    // A round timeout resets the manager, notes the
                                                    // abort in the log and ends the whole test while
                                                    // keeping earlier rounds' text. Returning still runs
                                                    // the outer finally. Other exceptions fall through
                                                    // to the outer catch.
                                                    runCatching {
                                                        OnDeviceQwenExecutorManager.reset()
                                                    }
                                                    withContext(Dispatchers.Main) {
                                                        // The abort note names the per-round limit in
                                                        // seconds, for example 60 when the field is left at
                                                        // its default.
                                                        replyText.value += "\n超时（${timeoutSec} 秒），测试中止\n"
                                                    }
                                                    return@launch
                                                }
                                                // Trimmed so stray whitespace does not enter the
                                                // history. An empty reply is later skipped by
                                                // buildChatMlPrompt, which leaves two user messages
                                                // back to back in the next prompt.
                                                val reply = roundText.toString().trim()
                                                // Appending the reply before the next user message
                                                // keeps the history alternating user, assistant.
                                                messages.add("assistant" to reply)
                                                val costMs = System.currentTimeMillis() - roundStartMs
                                                withContext(Dispatchers.Main) {
                                                    // Each reply is logged with its own duration after
                                                    // the header written above.
                                                    replyText.value += "$reply\n（耗时 $costMs ms）\n"
                                                }
                                            }
                                            withContext(Dispatchers.Main) {
                                                // Marks the end of a group. The history is not
                                                // cleared, so the next group continues the same
                                                // conversation.
                                                replyText.value += "\n==== $rounds 轮完成 ====\n"
                                            }
                                        }
                                        // On success the flags are refreshed and the text tab
                                        // stays selected, since the whole log is in replyText.
                                        withContext(Dispatchers.Main) {
                                            isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                            isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            statusText.value = ""
                                            selectedTabIndex.value = 0
                                            endMs.value = System.currentTimeMillis()
                                        }
                                    } catch (e: Exception) {
                                        // Unlike the single run, errors keep the text tab
                                        // selected, because the round log in replyText is the
                                        // useful output here.
                                        runCatching {
                                            OnDeviceQwenExecutorManager.reset()
                                        }
                                        withContext(Dispatchers.Main) {
                                            statusText.value = e.message ?: ""
                                            isDownloaded.value = OnDeviceQwenExecutorManager.isModelDownloaded(context)
                                            isLoaded.value = OnDeviceQwenExecutorManager.isReady()
                                            selectedTabIndex.value = 0
                                            endMs.value = System.currentTimeMillis()
                                        }
                                    } finally {
                                        // Same cancellation-proof cleanup as the single run, so a
                                        // cancelled test re-enables both run buttons.
                                        withContext(NonCancellable + Dispatchers.Main) {
                                            isRunning.value = false
                                            endMs.value = System.currentTimeMillis()
                                        }
                                    }
                                }
                            }
                        ) {
                            // The button is disabled while either kind of run is active, through
                            // the shared isRunning flag.
                            Text("增量上下文测试")
                        }
                        // Shows elapsedMs as a bare millisecond number. It only updates when the
                        // screen recomposes, such as when streamed text or the flags change.
                        Text(text = "${elapsedMs}")
                    }

                    // 错误提示（若有）
                    if (statusText.value.isNotEmpty()) {
                        // Shown only for a non-empty message. The load and both run handlers clear
                        // it when they start.
                        Text(
                            text = statusText.value,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // 超时（秒）
            OutlinedTextField(
                value = timeoutSeconds.value,
                onValueChange = { timeoutSeconds.value = it },
                label = { Text("超时（秒）") },
                modifier = Modifier.fillMaxWidth()
            )

            // TabRow：文本输出 / TestCase / 结构化输出
            TabRow(selectedTabIndex = selectedTabIndex.value) {
                // Tab index 0 matches the first when branch below, which shows replyText.
                Tab(
                    selected = selectedTabIndex.value == 0,
                    onClick = { selectedTabIndex.value = 0 },
                    text = { Text("文本输出") }
                )
                Tab(
                    selected = selectedTabIndex.value == 1,
                    onClick = { selectedTabIndex.value = 1 },
                    text = { Text("TestCase") }
                )
                Tab(
                    selected = selectedTabIndex.value == 2,
                    onClick = { selectedTabIndex.value = 2 },
                    text = { Text("结构化输出") }
                )
            }

            // Tab 内容：第一个 Tab 显示文本输出，第二个显示 prompt，其余显示结构化输出
            when (selectedTabIndex.value) {
                // weight(1f) lets the output card take the remaining height of the column, and the
                // text scrolls inside it.
                0 -> {
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        colors = CardDefaults.outlinedCardColors(containerColor = cardColor)
                    ) {
                        Text(
                            text = replyText.value,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp)
                        )
                    }
                }
                // The TestCase tab edits the prompt that the Run button sends.
                1 -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // 快速设置预置用例
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Each preset replaces the whole prompt, so manual edits are lost,
                                // and the presets are disabled while running. These buttons pass 1
                                // to 5 to presetCase.
                                Button(
                                    onClick = { prompt.value = presetCase(1) },
                                    enabled = !isRunning.value
                                ) { Text("1/2/3Turn") }
                                Button(
                                    onClick = { prompt.value = presetCase(2) },
                                    enabled = !isRunning.value
                                ) { Text("1/2/3Turn") }
                                Button(
                                    onClick = { prompt.value = presetCase(3) },
                                    enabled = !isRunning.value
                                ) { Text("1/2/3Turn") }
                                Button(
                                    onClick = { prompt.value = presetCase(4) },
                                    enabled = !isRunning.value
                                ) { Text("1/2/3Turn") }
                                Button(
                                    onClick = { prompt.value = presetCase(5) },
                                    enabled = !isRunning.value
                                ) { Text("1/2/3Turn") }
                        }

                        // Edits here feed the Run button directly; the text is not checked for
                        // valid ChatML.
                        OutlinedTextField(
                            value = prompt.value,
                            onValueChange = { prompt.value = it },
                            label = { Text("Prompt (可打印查看发给模型的内容)") },
                            minLines = 10,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        )
                    }
                }
                else -> {
                    // Any index other than 0 and 1 lands here, including 2, which the single run
                    // selects on error.
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        colors = CardDefaults.outlinedCardColors(containerColor = cardColor)
                    ) {
                        // Shows the result string from the last successful single run. It stays
                        // empty after an error or after the incremental test.
                        Text(
                            text = replyStructJson.value,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp)
                        )
                    }
                }
            }


            // 底部预留空间
            Spacer(Modifier.height(12.dp))
        }
    }
}

// ============================================================================
// Test Case 模板
// ============================================================================
/**
 * 根据索引生成测试用例模板。
 * @param index 1~5，其他值按 1 处理
 */
private fun presetCase(index: Int): String {
    // 注意：最后一条一定是 user，assistant 生成从末尾 assistant 开头的空消息开始。
    return when (index) {
        // 中文助手
        1 -> buildChatMlPrompt(listOf(
            "system" to "你是一个有帮助的中文助手。请用中文回答。",
            "user" to "你好"
        ))
        // Case 2 is a short multi-turn chat: three user turns with two assistant replies between
        // them.
        2 -> buildChatMlPrompt(listOf(
            "system" to "你是一个有帮助的中文助手。请用中文回答。",
            "user" to "你好",
            "assistant" to "你好！有什么我可以帮你的吗？",
            "user" to "你是谁？",
            "assistant" to "我是一个智能助手，可以帮助你完成信息查询、写作和简单推理等。",
            "user" to "用一句话介绍你自己"
        ))
        // Case 3 gives the model earlier replies to refer back to, and ends with a user request to
        // summarise them.
        3 -> buildChatMlPrompt(listOf(
            "system" to "你是一个有帮助的中文助手。请用中文回答。",
            "user" to "你好",
            "assistant" to "你好！有什么我可以帮你的吗？",
            "user" to "给我3个不同风格的打招呼方式",
            "assistant" to "当然：\n1) 嗨！今天过得怎么样？\n2) 你好呀～有什么想聊的？\n3) 早上好！准备开始今天的计划了吗？",
            "user" to "把第2条改得更正式一点",
            "assistant" to "你好，请问有什么我可以为你效劳的？",
            "user" to "现在总结一下你刚才做了什么（两句话内）"
        ))
        // Case 4 builds a long history in a loop: the system message, 10 user/assistant pairs and
        // a final user message, 22 messages in all.
        4 -> buildChatMlPrompt(mutableListOf<Pair<String,String>>().apply {
            add("system" to "你是一个有帮助的中文助手。请用中文回答。")
            for (i in 1..10) {
                add("user" to "第${i}轮：请给出一句不超过15字的回答。")
                add("assistant" to "好的。")
            }
            add("user" to "现在请输出一句完整回答：解释你能做什么（不超过50字）")
        })
        // Agent（精简版 system prompt）
        5 -> buildChatMlPrompt(listOf(
            "system" to "今天的日期是: 2026-02-03 20:18:19\n你是阿宝，一个能够控制 Android 设备完成任务的智能助手。\n你的首要目标是高效、准确地完成用户指定的任务。\n\n**Task Context (任务上下文):**\n<task_context>\n  <goal>打开小红书搜索蜜雪冰城</goal>\n  <status>IN_PROGRESS</status>\n  <subtasks>\n    <subtask id=\"1\" status=\"PENDING\">[com.xingin.xhs] 打开小红书应用</subtask>\n    <subtask id=\"2\" status=\"PENDING\">[com.xingin.xhs] 检查是否在主页，不在则Back回主页</subtask>\n    <subtask id=\"3\" status=\"PENDING\">[com.xingin.xhs] 点击顶部搜索入口</subtask>\n    <subtask id=\"4\" status=\"PENDING\">[com.xingin.xhs] 输入“蜜雪冰城”并搜索</subtask>\n  </subtasks>\n</task_context>\n\n**输出格式（JSON Only）：**\n必须直接输出合法的 JSON 对象。",
            "user" to "请给出下一步操作JSON。"
        ))
        else -> presetCase(1)
    }
}

/**
 * 把 [(role, content)] 转成最终可喂给模型的 ChatML prompt。
 * 空内容的消息会被跳过；末尾追加 assistant 起始标记，模型将从这里继续生成。
 */
internal fun buildChatMlPrompt(messages: List<Pair<String, String>>): String {
    // Builds the prompt in one StringBuilder. For [("system", "a"), ("User", "b")] the result is
    // <|im_start|>system\na<|im_end|>\n<|im_start|>user\nb<|im_end|>\n<|im_start|>assistant\n.
    val sb = StringBuilder()
    for ((roleRaw, contentRaw) in messages) {
        // Role is trimmed and lowercased before mapping, so " Assistant " matches assistant.
        val role = roleRaw.trim().lowercase()
        val content = contentRaw.trim()
        // Blank or whitespace-only messages add nothing, so an empty list yields only the trailing
        // assistant start marker.
        if (content.isEmpty()) continue
        // Any role outside system, assistant and user, such as tool, is sent as user.
        val mapped = when (role) {
            "system" -> "system"
            "assistant" -> "assistant"
            "user" -> "user"
            else -> "user"
        }
        sb.append("<|im_start|>").append(mapped).append("\n")
        // The end marker follows the content directly, without the newline the default prompt puts
        // before it.
        sb.append(content).append("<|im_end|>\n")
    }
    // 生成从 assistant 开始
    sb.append("<|im_start|>assistant\n")
    return sb.toString()
}
