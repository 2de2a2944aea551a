/*
 * Draws a chat-style input bar with three modes: a running-task card with a stop button behind a
 * confirm dialog, an inline text field that grows from one line to up to ten, and a
 * bottom-anchored editor sheet that covers the bar. The caller owns the text and the sending and
 * voice flags and receives changes through the callbacks. Local mutable states coordinate focus
 * and the soft keyboard. Three LaunchedEffects, keyed on keyboard height, inline focus and editor
 * visibility, decide when to clear focus, request focus, show the keyboard and which exit
 * animation the sheet uses.
 */
package com.fenmerel.screenpal_android.ui_v2.component

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R

/**
 * The caller must feed inputText back from onInputChange, because the field only shows the value
 * passed in. bottomPadding applies only while the keyboard is hidden and animates to 0 when the
 * keyboard appears.
 */
@Composable
fun V2InputBar(
    modifier: Modifier = Modifier,
    inputText: String,
    isSending: Boolean,
    isListening: Boolean,
    isProcessingVoice: Boolean,
    errorMessage: String?,
    isTaskRunning: Boolean,
    thinkingContent: String,
    navigationBarPadding: Boolean = true,
    bottomPadding: androidx.compose.ui.unit.Dp = 16.dp, // 智能底部间距
    onInputChange: (String) -> Unit,
    onInputFocus: () -> Unit,
    onVoiceStart: () -> Unit,
    onVoiceEnd: () -> Unit,
    onStopTask: () -> Unit,
    onSend: () -> Unit
) {

    // Opened only by the close icon on the running-task card and cleared on either confirm or
    // dismiss, so onStopTask runs only after confirmation.
    val showStopDialog = remember { mutableStateOf(false) }
    // Decides whether the editor sheet or the inline row is shown. The MutableState object itself
    // goes to the decoration and sheet content, so either can open or close the sheet.
    val showEditor = remember { mutableStateOf(false) }
    // Holds the showEditor value from the previous run of the editor-visibility effect, which is
    // how that effect tells an expanded-to-collapsed change from any other run.
    val lastShowEditor = remember { mutableStateOf(false) }
    // Set when the sheet was closed because the keyboard went down, so the editor-visibility
    // effect skips taking focus back and does not pop the keyboard up again.
    val lastEditorClosedByIme = remember { mutableStateOf(false) }
    // Read when the AnimatedVisibility picks its exit transition: true gives a 50 ms fade, false
    // gives a shrink plus fade. It must be set before showEditor turns false.
    val isClosedByImeAction = remember { mutableStateOf(false) }
    // Mirrors the inline field's focus through onFocusChanged and feeds shouldExpand and the
    // show-keyboard effect.
    val isInputFocused = remember { mutableStateOf(false) }
    // Line count from the last text layout, never below 1, handed to the decoration so it can
    // react to how many lines the text wraps to.
    val visualLineCount = remember { mutableStateOf(1) }
    
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Attached to the inline field. The editor-visibility effect uses it to return focus there
    // after the sheet closes.
    val inputFocusRequester = remember { FocusRequester() }
    // Passed to the sheet content and focused each time the sheet opens while no task runs.
    val editorFocusRequester = remember { FocusRequester() }
    
    // 平滑底部间距切换逻辑
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Keyboard inset in pixels, 0 when no keyboard is shown. It drives the padding animation, the
    // navigation-bar padding choice and the keyboard-closed detection below.
    val imeBottomForInsets = WindowInsets.ime.getBottom(density)
    // 键盘弹出时底部间距为 0，否则为 bottomPadding
    val animatedBottomPadding by androidx.compose.animation.core.animateDpAsState(
        targetValue = if (imeBottomForInsets > 0) 0.dp else bottomPadding,
        label = "BottomPaddingAnimation"
    )
    
    // 聚焦或有内容时展开为多行输入
    val shouldExpand = isInputFocused.value || inputText.isNotBlank()

    // 监听键盘收起：输入框聚焦时清除焦点；编辑弹窗展开时一并关闭弹窗
    val lastImeBottom = remember { mutableStateOf(0) }
    // Reruns on every inset change and compares against lastImeBottom to catch only a non-zero to
    // zero change. For example, 800 to 0 triggers the checks, while 0 to 800 or 800 to 600 does
    // not.
    LaunchedEffect(imeBottomForInsets) {
        val oldBottom = lastImeBottom.value
        
        if (oldBottom > 0 && imeBottomForInsets == 0 && isInputFocused.value) {
            // Waits for the next frame, then clears focus with force, so a keyboard dismissed by
            // the system also drops the inline field's focus and collapses it when the text is
            // blank.
            androidx.compose.runtime.withFrameNanos { }
            focusManager.clearFocus(true)
        }

        // 编辑弹窗展开中，且键盘高度从非 0 变为 0
        if (showEditor.value && oldBottom > 0 && imeBottomForInsets == 0) {
            androidx.compose.runtime.withFrameNanos { }
            // Both flags are set before showEditor turns false. The editor-visibility effect then
            // sees a keyboard-caused close and skips refocusing, and the sheet uses the short fade
            // exit.
            lastEditorClosedByIme.value = true
            isClosedByImeAction.value = true
            showEditor.value = false
            focusManager.clearFocus(true)
        }
        
        // Stored last so both checks above compare against the previous inset. Because the waits
        // suspend, a run cancelled by a newer inset never reaches this line and leaves the older
        // value for the next comparison.
        lastImeBottom.value = imeBottomForInsets
    }
    
    // 输入框获得焦点后，等待一帧再弹起键盘
    LaunchedEffect(isInputFocused.value) {
        // Only a gain of focus shows the keyboard. Losing focus does nothing here, and a null
        // keyboard controller makes the show call a no-op.
        if (isInputFocused.value) {
            androidx.compose.runtime.withFrameNanos { }
            keyboardController?.show()
        }
    }

    // The dialog is composed only while the flag is set. Both the confirm and dismiss paths clear
    // it, and confirm calls onStopTask first.
    if (showStopDialog.value) {
        V2AlertDialog(
            onDismissRequest = { showStopDialog.value = false },
            title = stringResource(R.string.stop_task),
            text = stringResource(R.string.confirm_stop_task),
            confirmText = stringResource(R.string.stop),
            onConfirm = {
                onStopTask()
                showStopDialog.value = false
            },
            dismissText = stringResource(R.string.cancel),
            onDismiss = { showStopDialog.value = false },
            isDestructive = true
        )
    }

    // 监听大弹窗状态变化：当弹窗关闭且非任务执行时，取回焦点并拉起键盘
    LaunchedEffect(showEditor.value, isTaskRunning) {
        if (isTaskRunning) {
            lastShowEditor.value = showEditor.value
            return@LaunchedEffect
        }

        // Opening the sheet resets both close flags, so a later close by any means other than the
        // keyboard uses the shrink animation and refocuses the inline field.
        if (showEditor.value) {
            // 进入全屏后：重置收起动画标记与焦点标记
            isClosedByImeAction.value = false
            lastEditorClosedByIme.value = false
            // 弹窗展开时，把焦点强制到编辑器上
            editorFocusRequester.requestFocus()
            keyboardController?.show()
        } else if (lastShowEditor.value) {
            // 只有从「展开」转为「收起」时，才考虑处理主输入框的焦点恢复
            if (!lastEditorClosedByIme.value) {
                // 不是由键盘收起关闭的，执行取回焦点
                androidx.compose.runtime.withFrameNanos { } // 等待一帧
                // Reached only when the sheet goes from shown to hidden without the keyboard
                // closing it, for example through the sheet's own controls. The inline field,
                // composed only while showEditor is false, gets focus back and the keyboard is
                // shown again.
                inputFocusRequester.requestFocus()
                keyboardController?.show()
                lastEditorClosedByIme.value = false
            } else {
                // 由键盘收起关闭的，只重置标记
                lastEditorClosedByIme.value = false
            }
        }
        // Runs after both branches and also after runs with no change, so the next run always
        // compares against the latest seen value.
        lastShowEditor.value = showEditor.value
    }

    // Listening wins over processing voice, and the plain hint appears only when neither is
    // active.
    val inputHint = when {
        isListening -> stringResource(R.string.listening)
        isProcessingVoice -> stringResource(R.string.recognizing)
        else -> stringResource(R.string.input_hint)
    }

    val inputShape = RoundedCornerShape(18.dp)
    val inputBorder = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
    // Sending needs non-blank text and no send or voice work in progress. Text of only spaces, or
    // any text while listening, disables it.
    val sendEnabled = inputText.isNotBlank() && !isSending && !isProcessingVoice && !isListening

    // One toggle is shared by the inline decoration and the sheet, so both ends start or stop
    // listening from the same isListening value.
    val handleVoiceToggle = {
        if (isListening) onVoiceEnd() else onVoiceStart()
    }
    
    // 主布局 Box
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                // 键盘未弹出时才避开导航栏
                if (navigationBarPadding && imeBottomForInsets == 0) Modifier.navigationBarsPadding() else Modifier
            )
    ) {
        // 主输入栏内容（正常占位流）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 12.dp,
                    top = 8.dp,
                    end = 12.dp,
                    bottom = animatedBottomPadding
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Blank or null messages take no space, and a shown error sits above both the task
            // card and the inline row.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // While a task runs, the card replaces the inline field completely, and the sheet is
            // also hidden by its visibility condition.
            if (isTaskRunning) {
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp)
                            .heightIn(min = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = stringResource(R.string.task_running),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleSmall
                            )
                            // The icon only opens the confirm dialog. The task is stopped from the
                            // dialog's confirm action.
                            IconButton(onClick = { showStopDialog.value = true }) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = stringResource(R.string.stop_task),
                                    tint = MaterialTheme.colorScheme.error
                                )
                            }
                        }
                        // Shows the caller's thinking text as it arrives, falling back to the
                        // analyzing string while that text is blank.
                        Text(
                            text = if (thinkingContent.isBlank()) {
                                stringResource(R.string.analyzing)
                            } else {
                                thinkingContent
                            },
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                // 编辑弹窗未展开时，显示内联输入栏
                if (!showEditor.value) {
                    // Left out of composition while the sheet is open, so only one text editor is
                    // on screen at a time.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .animateContentSize()
                                .border(1.dp, inputBorder, inputShape),
                            shape = inputShape,
                            color = Color.Transparent,
                            tonalElevation = 0.dp
                        ) {
                            // The layout switches on shouldExpand. Unfocused with blank text, it
                            // is a single line with a send IME action. Focused, or holding any
                            // text, it allows up to ten lines with the default IME action, so
                            // Enter breaks lines instead of sending.
                            BasicTextField(
                                value = inputText,
                                onValueChange = onInputChange,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .focusRequester(inputFocusRequester)
                                    .onFocusChanged { state ->
                                        isInputFocused.value = state.isFocused
                                        // isInputFocused follows every focus change, but
                                        // onInputFocus is reported only when focus is gained.
                                        if (state.isFocused) onInputFocus()
                                    }
                                    .padding(
                                        horizontal = if (shouldExpand) 12.dp else 10.dp,
                                        vertical = if (shouldExpand) 8.dp else 4.dp // 扩张后增大顶底边
                                    ),
                                textStyle = MaterialTheme.typography.bodyLarge.copy(
                                    color = MaterialTheme.colorScheme.onSurface
                                ),
                                keyboardOptions = KeyboardOptions.Default.copy(
                                    // 根据 shouldExpand 动态调整回车键：未展开为 [发送]，展开为 [换行]
                                    imeAction = if (shouldExpand) ImeAction.Default else ImeAction.Send
                                ),
                                keyboardActions = KeyboardActions(
                                    onSend = { 
                                        if (!shouldExpand && sendEnabled) onSend() 
                                    }
                                ),
                                singleLine = !shouldExpand, // 根据 shouldExpand 切换单行还是多行
                                maxLines = if (shouldExpand) 10 else 1,
                                onTextLayout = { textLayoutResult ->
                                    visualLineCount.value = textLayoutResult.lineCount.coerceAtLeast(1)
                                },
                                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                                decorationBox = { innerTextField ->
                                    V2InputBarDecoration(
                                        innerTextField = innerTextField,
                                        shouldExpand = shouldExpand,
                                        isListening = isListening,
                                        isSending = isSending,
                                        isProcessingVoice = isProcessingVoice,
                                        sendEnabled = sendEnabled,
                                        onSend = onSend,
                                        inputText = inputText,
                                        inputHint = inputHint,
                                        visualLineCount = visualLineCount,
                                        showEditor = showEditor,
                                        handleVoiceToggle = handleVoiceToggle
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
        
        // 悬浮编辑弹窗，贴合 Box 底部向上展开
        androidx.compose.animation.AnimatedVisibility(
            visible = showEditor.value && !isTaskRunning,
            enter = androidx.compose.animation.expandVertically(
                // 向上展开 (300ms, LinearOutSlowIn)
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 300,
                    easing = androidx.compose.animation.core.LinearOutSlowInEasing
                ),
                expandFrom = Alignment.Bottom
            ).plus(androidx.compose.animation.fadeIn(
                // 快速淡入
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 150)
            )),
            exit = if (isClosedByImeAction.value) {
                // 由键盘收起关闭：快速淡出
                androidx.compose.animation.fadeOut(
                    animationSpec = androidx.compose.animation.core.tween(durationMillis = 50)
                )
            } else {
                // 其他方式关闭：向下收缩并淡出
                androidx.compose.animation.shrinkVertically(
                    animationSpec = androidx.compose.animation.core.tween(
                        durationMillis = 250,
                        easing = androidx.compose.animation.core.FastOutLinearInEasing
                    ),
                    shrinkTowards = Alignment.Bottom
                ).plus(androidx.compose.animation.fadeOut(
                    animationSpec = androidx.compose.animation.core.tween(durationMillis = 200)
                ))
            },
            modifier = Modifier
                .align(Alignment.BottomCenter) // 固定在 Box 的底部
                .fillMaxWidth()
                .zIndex(10f)                  // 位于输入栏之上
        ) {
            // 高度介于屏幕高度的 34% 与 52% 之间
            val editorModifier = Modifier.fillMaxWidth().heightIn(
                min = configuration.screenHeightDp.dp * 0.34f,
                max = configuration.screenHeightDp.dp * 0.52f
            )
            // The sheet's height stays between 34% and 52% of the configured screen height. For an
            // 800 dp screen, that is 272 dp to 416 dp, and it is anchored to the bottom of the
            // bar's Box above the inline content.
            Surface(
                modifier = editorModifier,
                shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                // 弹窗使用 surface 背景色
                color = MaterialTheme.colorScheme.surface,
                // 色调抬升 4dp，无阴影
                tonalElevation = 4.dp,
                shadowElevation = 0.dp,
                // 细边框，深色模式下更明显
                border = androidx.compose.foundation.BorderStroke(
                    width = 1.dp,
                    color = if (androidx.compose.foundation.isSystemInDarkTheme()) {
                        // Dark theme gets twice the border opacity of light theme, 0.3 against
                        // 0.15 of outlineVariant.
                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
                    } else {
                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.15f)
                    }
                )
            ) {
                // Gets the same text, send and voice inputs as the inline field plus the
                // showEditor state, so edits made here flow through onInputChange into the same
                // hoisted text.
                V2InputBarSheetContent(
                    inputText = inputText,
                    onInputChange = onInputChange,
                    editorFocusRequester = editorFocusRequester,
                    showEditor = showEditor,
                    isSending = isSending,
                    isProcessingVoice = isProcessingVoice,
                    handleVoiceToggle = handleVoiceToggle,
                    onSend = onSend,
                    sendEnabled = sendEnabled,
                    isListening = isListening
                )
            }
        }
    }
}
