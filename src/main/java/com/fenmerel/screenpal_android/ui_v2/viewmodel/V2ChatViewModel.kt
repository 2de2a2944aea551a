/*
 * Combines five flows into one V2ChatUiState: agent runtime state, the input text, voice input
 * state, the TTS preference and the task list. It forwards every user action to the runtime or the
 * task repository. lastMessages and messageVersion are plain fields changed only inside the
 * combine lambda, where they turn a change of message list into a counter. A collector started in
 * init speaks each newly completed task result. New tasks are started by send, runQuickCommand,
 * reExecuteTask and the voice callback, all through runtime.startTask.
 */
package com.fenmerel.screenpal_android.ui_v2.viewmodel

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.core.agent.AgentChatMessage
import com.fenmerel.screenpal_android.core.tts.TtsManager
import com.fenmerel.screenpal_android.core.voice.VoiceController
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.preference.Task
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 聊天页 ViewModel：把智能体运行时、语音输入、朗读设置和任务历史合成 [V2ChatUiState]，
 * 并把输入栏、消息和抽屉里的操作转给运行时与任务仓库。
 */
class V2ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as ScreenPalApplication
    private val runtime = app.agentRuntime
    private val taskRepository = app.taskRepository
    private val preferencesRepository = PreferencesRepository(application)
    private val voiceController = VoiceController.getInstance(application)

    private val inputText = MutableStateFlow("")
    private var lastMessages: List<AgentChatMessage> = emptyList()
    private var messageVersion = 0

    val uiState: StateFlow<V2ChatUiState> = combine(
        runtime.uiState,
        inputText,
        voiceController.inputState,
        preferencesRepository.ttsEnabled,
        taskRepository.tasks,
    ) { agent, input, voice, ttsEnabled, tasks ->
        if (agent.messages !== lastMessages) {
            // The check is identity (!==), not equality: any new list instance from the runtime
            // bumps the counter, even one with equal contents. Because the counter lives outside
            // the state, it keeps increasing across emissions.
            lastMessages = agent.messages
            messageVersion++
        }
        // isLoading drives isSending, isTaskRunning and both index fields, and the indices are -1
        // when idle. For example, while running with roles [user, assistant, user, assistant],
        // currentMessageIndex is 2 and currentResponseIndex is 3. quickCommands takes task prompts
        // in repository order, removes duplicates and keeps the first four. A voice error takes
        // precedence over an agent error.
        val running = agent.isLoading
        V2ChatUiState(
            messages = agent.messages,
            quickCommands = tasks.map { it.prompt }.distinct().take(4),
            currentMessageIndex = if (running) agent.messages.indexOfLast { it.role == "user" } else -1,
            currentResponseIndex = if (running) agent.messages.indexOfLast { it.role == "assistant" } else -1,
            messageVersion = messageVersion,
            inputText = input,
            isSending = running,
            isListening = voice.isListening,
            isProcessingVoice = voice.isProcessing,
            voiceError = voice.error ?: agent.error,
            isTaskRunning = running,
            thinkingContent = agent.progressMessage,
            isTtsEnabled = ttsEnabled,
            historyTasks = tasks,
            currentTaskId = agent.currentTaskId,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, V2ChatUiState())

    init {
        // 朗读开启时播报每个任务的结论；悬浮助手运行时（开启且有悬浮窗权限）由它播报，只读一次
        viewModelScope.launch {
            // distinctUntilChanged keeps one result from being spoken twice. drop(1) skips the
            // value already present on subscription, so an old result is not read when the screen
            // opens. filterNotNull ignores cleared messages. Speech happens only when TTS is on
            // and the floating assistant is not both enabled and permitted to draw overlays. Both
            // conditions are read at the moment the result arrives.
            runtime.uiState.map { it.taskCompletedMessage }.distinctUntilChanged().drop(1).filterNotNull()
                .collect { if (uiState.value.isTtsEnabled && !(preferencesRepository.floatingAssistantEnabled.first() && Settings.canDrawOverlays(app))) TtsManager.getInstance(app).speak(it) }
        }
    }

    fun updateInputText(text: String) {
        inputText.value = text
    }

    /** 发送输入框中的指令。 */
    fun send() {
        // The input is trimmed and blank input does nothing. The field is cleared before the task
        // starts. Unlike reExecuteTask, no running-task check is made here.
        val text = inputText.value.trim()
        if (text.isEmpty()) return
        inputText.value = ""
        runtime.startTask(text)
    }

    fun stopTask() = runtime.stopTask()

    /** 开始语音输入；识别结果填入输入框并直接发送。 */
    fun startVoiceInput() = voiceController.startVoiceInput { text ->
        inputText.value = text
        // send applies the same trim and blank check to the recognized text, so a blank result
        // stays in the field and starts nothing.
        send()
    }

    fun stopVoiceInput() = voiceController.stopVoiceInput()

    fun interruptVoiceInput() = voiceController.interruptVoiceInput()

    /**
     * Starts the command directly, without touching the input field and without a blank or running
     * check.
     */
    fun runQuickCommand(command: String) = runtime.startTask(command)

    /** 消息中的交互按钮：retry 以 [extra] 为指令重新执行，open_task 打开 id 为 [extra] 的历史任务。 */
    fun handleInteractiveAction(action: String, extra: String?) {
        // Unknown actions and a null extra are ignored. retry goes through reExecuteTask, so it is
        // refused while a task is running.
        when (action) {
            "retry" -> extra?.let { reExecuteTask(it) }
            "open_task" -> extra?.let { runtime.openTask(it) }
        }
    }

    fun newChat() {
        inputText.value = ""
        runtime.newChat()
    }

    fun onMessageFeedback(message: AgentChatMessage, feedback: Int) = runtime.setMessageFeedback(message.id, feedback)

    fun dismissRedMessage(message: AgentChatMessage) = runtime.dismissMessage(message.id)

    /** 重新执行一条指令；任务执行中或指令为空时返回 false。 */
    fun reExecuteTask(content: String): Boolean {
        // Both checks read runtime state directly rather than uiState, so they see the runtime's
        // current loading flag.
        if (content.isBlank() || runtime.uiState.value.isLoading) return false
        runtime.startTask(content)
        return true
    }

    fun toggleTtsEnabled() {
        // Reads the current flag, negates it and persists it. The visible state flips only once
        // preferencesRepository.ttsEnabled emits the saved value back through combine.
        val enabled = !uiState.value.isTtsEnabled
        viewModelScope.launch { preferencesRepository.saveTtsEnabled(enabled) }
    }

    /** 在对话区打开历史任务。 */
    fun openTask(task: Task) = runtime.openTask(task.id)

    fun renameTask(taskId: String, newName: String) {
        // The name is trimmed before saving, and an empty name is passed through unchanged.
        viewModelScope.launch { taskRepository.renameTask(taskId, newName.trim()) }
    }

    /** 删除所选任务；当前打开的任务被删时清空对话。 */
    fun deleteTasks(ids: Set<String>) {
        // The deletion finishes before currentTaskId is compared, so newChat runs after the
        // repository update. When no task is open, the null id is not in ids and the chat is kept.
        viewModelScope.launch {
            taskRepository.deleteTasks(ids)
            if (runtime.uiState.value.currentTaskId in ids) newChat()
        }
    }
}
