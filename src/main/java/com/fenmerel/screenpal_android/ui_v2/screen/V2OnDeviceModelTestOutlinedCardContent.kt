/*
 * Renders the body of a card for testing an on-device model: a status line, an optional run-status
 * line, an optional timing line, and two rows of action buttons. Every piece of state is a Compose
 * state holder supplied by the caller through the constructor. Button handlers write into the same
 * holders the text reads, which triggers recomposition. While isRunning is true the load, unload
 * and test buttons are disabled and only the cancel button is enabled.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * elapsed is a plain Long captured when the instance is built, so the timing text shows only what
 * the caller computed for this instance. All other fields are shared mutable holders the caller
 * owns.
 */
class V2OnDeviceModelTestOutlinedCardContent internal constructor(
    private val elapsed: Long,
    private val isDownloaded: MutableState<Boolean>,
    private val isLoaded: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val startMs: MutableLongState,
    private val output: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val runningJob: MutableState<Job?>,
    private val isRunning: MutableState<Boolean>,
    private val timeoutSecondsText: MutableState<String>,
    private val outputStruct: MutableState<String>,
    private val selectedTabIndex: MutableState<Int>,
    private val endMs: MutableLongState,
    private val prompt: MutableState<String>
) {
    /**
     * Although declared on ColumnScope, it draws its own padded Column and places everything
     * inside it, so the receiver's layout only positions that inner column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Combines both flags into one line, with the download state before the slash and the
            // load state after it, so all four combinations read distinctly.
            Text(
                text = "状态：${if (isDownloaded.value) "已下载" else "未下载"} / ${if (isLoaded.value) "已加载" else "未加载"}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            // An empty or whitespace-only status hides this line entirely rather than showing an
            // empty label.
            if (status.value.isNotBlank()) {
                Text(
                    text = "运行状态：${status.value}",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // A startMs of zero means no run has started, so the timing line stays hidden. Once it
            // is set, elapsed 1500 and output "abc" would show 1500ms and length 3.
            if (startMs.longValue != 0L) {
                Text(
                    text = "耗时：${elapsed}ms  输出长度：${output.value.length}",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Load receives no isRunning holder, so the enabled flag on this button is the
                // only guard against starting it during a run.
                Button(onClick = {
                    loadModel(
                        scope = scope,
                        runningJob = runningJob,
                        context = context,
                        status = status,
                        isDownloaded = isDownloaded,
                        isLoaded = isLoaded
                    )
                }, enabled = !isRunning.value) { LoadModelLabel() }
                // Unload gets the same holders as load except that isRunning is not passed.
                Button(onClick = {
                    unloadModel(
                        scope = scope,
                        runningJob = runningJob,
                        context = context,
                        isDownloaded = isDownloaded,
                        isLoaded = isLoaded,
                        status = status
                    )
                }, enabled = !isRunning.value) { UnloadModelLabel() }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This is the only action that receives prompt. It also receives the timing and
                // output holders whose values feed the lines above.
                Button(onClick = {
                    runTest(
                        scope = scope,
                        runningJob = runningJob,
                        context = context,
                        timeoutSecondsText = timeoutSecondsText,
                        isRunning = isRunning,
                        status = status,
                        output = output,
                        outputStruct = outputStruct,
                        selectedTabIndex = selectedTabIndex,
                        startMs = startMs,
                        endMs = endMs,
                        isDownloaded = isDownloaded,
                        isLoaded = isLoaded,
                        prompt = prompt
                    )
                }, enabled = !isRunning.value) { RunTestLabel() }
                // Takes the same arguments as runTest apart from prompt.
                Button(onClick = {
                    runIncrementalContextTest(
                        scope = scope,
                        runningJob = runningJob,
                        context = context,
                        timeoutSecondsText = timeoutSecondsText,
                        isRunning = isRunning,
                        status = status,
                        output = output,
                        outputStruct = outputStruct,
                        selectedTabIndex = selectedTabIndex,
                        startMs = startMs,
                        endMs = endMs,
                        isDownloaded = isDownloaded,
                        isLoaded = isLoaded
                    )
                }, enabled = !isRunning.value) { IncrementalContextTestLabel() }
                // Cancels the tracked job first, then runs cancelTask on the IO dispatcher without
                // waiting for it. Status and isRunning are reset at once, which re-enables the
                // other buttons. runningJob is left holding the cancelled job.
                Button(onClick = {
                    runningJob.value?.cancel()
                    scope.launch(Dispatchers.IO) { cancelTask() }
                    status.value = "已取消"
                    isRunning.value = false
                }, enabled = isRunning.value) { CancelTaskLabel() }
            }
        }
    }

}
