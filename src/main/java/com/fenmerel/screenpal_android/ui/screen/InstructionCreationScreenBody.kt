/*
 * Renders the instruction-creation screen as a callable composable. Two filter chips switch the
 * shared creationMode state between screenshot and recording, and the area below composes only the
 * branch for the current mode. All screen state lives in the State and MutableState holders passed
 * in, so the class keeps none of its own and each recomposition reads current values. In
 * screenshot mode it builds remembered save, generate and rehearse callbacks that read
 * description, URIs and draft IDs only when invoked, then passes them to ScreenshotModeContent. In
 * recording mode a remembered callback launches startRecordingWithChecks in the supplied scope.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.SettingsUiState
import com.fenmerel.screenpal_android.util.OperationGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references, so every write here goes through the passed state holders and is visible
 * to whoever owns them.
 */
internal class InstructionCreationScreenBody(
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val viewModel: InstructionViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val app: ScreenPalApplication,
    private val onBack:  () -> Unit,
    private val settingsState: State<SettingsUiState>,
    private val operationGuard: OperationGuard,
    private val creationMode: MutableState<CreationMode>,
    private val description: MutableState<String>,
    private val selectedUris: MutableState<List<Uri>>,
    private val generatedSteps: State<List<InstructionStepEntity>>,
    private val isGenerating: State<Boolean>,
    private val rehearsalTaskId: MutableState<String?>,
    private val draftInstructionId: MutableState<String?>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied first and a fixed 16dp inset after it, so content clears
        // the outer insets and keeps its own margin.
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip has weight 1f, so the two split the row equally; selection is derived
                // from creationMode, so only the chip for the current mode shows as selected.
                FilterChip(
                    selected =
                        creationMode.value == CreationMode.SCREENSHOT,
                    onClick = { creationMode.value = CreationMode.SCREENSHOT },
                    label = { Text("截图生成") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = { Icon(Icons.Default.Image, contentDescription = null) }
                )
                FilterChip(
                    selected = creationMode.value == CreationMode.RECORDING,
                    onClick = { creationMode.value = CreationMode.RECORDING },
                    label = { Text("屏幕录制") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = { Icon(Icons.Default.FiberManualRecord, contentDescription = null) }
                )
            }
            Spacer(Modifier.height(16.dp))
            // A mode switch only changes which branch composes; description, URIs and draft IDs
            // stay in the shared states and are still there after switching back.
            when (creationMode.value) {
                CreationMode.SCREENSHOT -> {
                    // The remember keys leave out description and the ID states because the lambda
                    // reads their .value only when clicked, so a reused lambda still sees the
                    // latest text; the two IDs go in as getters so saveInstructionPlan reads them
                    // when it calls them.
                    val onSave = remember(
                        scope,
                        viewModel,
                        app,
                        context,
                        onBack
                    ) {
                        {
                            saveInstructionPlan(
                                scope,
                                viewModel,
                                app,
                                context,
                                onBack,
                                { rehearsalTaskId.value },
                                description.value,
                                { draftInstructionId.value }
                            )
                        }
                    }
                    // Description, URIs and settings are read at click time, not when the lambda
                    // is built.
                    val onGenerate =
                        remember(context, settingsState, viewModel) {
                            {
                                generateFromScreenshots(
                                    context,
                                    viewModel,
                                    description.value,
                                    selectedUris.value,
                                    settingsState.value
                                )
                            }
                        }
                    val onRehearse =
                        remember(scope, viewModel, context) {
                            {
                                startRehearsal(
                                    scope,
                                    viewModel,
                                    context,
                                    description.value,
                                    { id ->
                                        // A new rehearsal's draft replaces the one before it.
                                        draftInstructionId.value?.let { viewModel.deleteInstructionSet(it) }
                                        // The old ID is read for the delete before it is
                                        // overwritten; reversing these two steps would delete the
                                        // new draft.
                                        draftInstructionId.value = id
                                    }
                                )
                            }
                        }
                    // These values are snapshots for this composition; edits come back through the
                    // change callbacks, which write the shared states and cause recomposition.
                    ScreenshotModeContent(
                        description = description.value,
                        onDescriptionChange = { description.value = it },
                        uris = selectedUris.value,
                        onUrisChange = { selectedUris.value = it },
                        launcher = pickMedia,
                        steps = generatedSteps.value,
                        isGenerating = isGenerating.value,
                        viewModel = viewModel,
                        settings = settingsState.value,
                        draftInstructionId = draftInstructionId.value,
                        context = context,
                        scope = scope,
                        onSaveDraft = onSave,
                        onGenerate = onGenerate,
                        onRehearse = onRehearse
                    )
                }

                CreationMode.RECORDING -> {
                    // The explicit type makes the remembered value a () -> Unit rather than a
                    // lambda returning the launched Job.
                    val onStart = remember<() -> Unit>(scope, operationGuard, context) {
                        {
                            // The checks run in a coroutine, so the click returns at once and the
                            // work is bound to the lifetime of the supplied scope.
                            scope.launch { startRecordingWithChecks(operationGuard, context) }
                        }
                    }
                    RecordingModeContent(
                        onStart = onStart
                    )
                }
            }
        }
    }
}
