/*
 * Lists saved instruction sets and replays one on demand through V2QuickCommandsViewModel. Two
 * StateFlows drive the screen: uiState supplies the list, and runtimeState supplies playback,
 * loading, progress and error state. runtimeState decides which status line appears, whether the
 * stop button is shown, and whether the play buttons are enabled. User actions go back to the view
 * model as runInstruction(id) and stopInstruction.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ui_v2.component.V2ScreenTopBar
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2QuickCommandsViewModel

/**
 * 快捷指令：列出保存的指令集，点击播放按钮回放；上方显示回放的逐步进度和结果，回放中可停止。
 */
@Composable
fun V2QuickCommandsRoute(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so replay state
    // survives recomposition and configuration changes while that owner lives.
    val viewModel: V2QuickCommandsViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    val runtimeState by viewModel.runtimeState.collectAsState()
    Scaffold(topBar = { V2ScreenTopBar(title = stringResource(R.string.quick_presets), onBack = onBack) }) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The status line takes the first non-null value in order: error, then progressMessage
            // (only while a replay is playing and the message is non-empty), then statusText. For
            // example, an empty progress message during playback falls through to statusText.
            val status = runtimeState.error
                ?: runtimeState.progressMessage.takeIf { runtimeState.isReplayPlaying && it.isNotEmpty() }
                ?: runtimeState.statusText
            // If all three sources are null, the status card is not drawn at all.
            if (status != null) {
                Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = status,
                            modifier = Modifier.weight(1f),
                            color = if (runtimeState.error != null) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurface,
                        )
                        // The stop button exists only while a replay is playing, so
                        // stopInstruction is reachable only during playback.
                        if (runtimeState.isReplayPlaying) {
                            IconButton(onClick = viewModel::stopInstruction) {
                                Icon(Icons.Default.Stop, contentDescription = stringResource(R.string.stop))
                            }
                        }
                    }
                }
            }
            // An empty list shows a centred placeholder, and the status card above still appears
            // when a status is set.
            if (uiState.instructionSets.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.no_tasks), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by id, so the list keeps each row's identity stable when
                    // sets are added, removed or reordered.
                    items(uiState.instructionSets, key = { it.id }) { set ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(set.title, style = MaterialTheme.typography.titleMedium)
                                    // A blank description is skipped rather than drawn as an empty
                                    // line.
                                    if (set.description.isNotBlank()) {
                                        Text(
                                            set.description,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                                // Every play button is disabled while a replay is playing or
                                // loading, so a second replay cannot be started from this list
                                // until the current one finishes.
                                IconButton(
                                    onClick = { viewModel.runInstruction(set.id) },
                                    enabled = !runtimeState.isReplayPlaying && !runtimeState.isLoading,
                                ) {
                                    Icon(
                                        Icons.Default.PlayArrow,
                                        contentDescription = stringResource(R.string.playback) + " " + set.title,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
