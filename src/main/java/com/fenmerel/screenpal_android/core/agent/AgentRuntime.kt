/*
 * Runs user commands on the phone and mirrors every stage in one AgentUiState flow that the
 * screens collect. startTask cancels any running job and launches startTaskInternal, which records
 * the task and then tries, in turn, the fast track, the intent router, an enabled skill's key set
 * and a model-driven loop. That loop alternates UI dumps, model replies and ActionExecutor calls.
 * runInstruction instead replays a saved instruction set through the shared InstructionRunner.
 * Both paths write _uiState on the main-thread scope, and the chat path also saves the Task and
 * reports each phase to TaskExecutionReporter. taskJob holds the one active job, so a new command
 * or stopTask can cancel it.
 */
package com.fenmerel.screenpal_android.core.agent

import android.app.Application
import android.util.Log
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.config.ModelConfigManager
import com.fenmerel.screenpal_android.core.action.ActionExecutor
import com.fenmerel.screenpal_android.core.agent.component.FastTrackHandler
import com.fenmerel.screenpal_android.core.agent.component.IntentRouter
import com.fenmerel.screenpal_android.core.agent.framework.AgentBus
import com.fenmerel.screenpal_android.core.agent.framework.AgentMessage
import com.fenmerel.screenpal_android.core.agent.framework.AgentOrchestrator
import com.fenmerel.screenpal_android.core.agent.framework.ProgressUpdateMessage
import com.fenmerel.screenpal_android.core.agent.framework.StepUpdateMessage
import com.fenmerel.screenpal_android.core.agent.runner.InstructionRunner
import com.fenmerel.screenpal_android.core.agent.runner.RunnerState
import com.fenmerel.screenpal_android.core.llm.ModelClient
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.preference.Subtask
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.data.preference.TaskState
import com.fenmerel.screenpal_android.data.preference.TaskStep
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.network.dto.ChatMessage
import com.fenmerel.screenpal_android.network.dto.ContentItem
import com.fenmerel.screenpal_android.reporting.TaskExecutionReporter
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 智能体运行时：接收用户指令，经意图路由后走高速通路、技能按键集或模型规划执行，
 * 把过程和结果写入 [uiState]，并把任务保存到历史、上报各阶段记录。
 */
class AgentRuntime(val application: Application) {

    /**
     * Internal, so other files in this module can write it; every write replaces the whole state
     * with a copy.
     */
    internal val _uiState = MutableStateFlow(AgentUiState())
    val uiState: StateFlow<AgentUiState> = _uiState.asStateFlow()

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs the
     * state writes on the main thread without redispatching when already there.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The single running command or replay; startTask and runInstruction both cancel it before
     * launching another.
     */
    internal var taskJob: Job? = null
    internal var busCollectionJob: Job? = null
    internal val agentOrchestrator = AgentOrchestrator()

    private val app get() = application as ScreenPalApplication
    private val preferencesRepository = PreferencesRepository(application)
    private val intentRouter = IntentRouter(application, preferencesRepository)
    private val fastTrackHandler by lazy { FastTrackHandler(application) }
    private val actionExecutor = ActionExecutor(application)
    private val instructionRunner = InstructionRunner(application)
    private var currentAppJob: Job? = null
    private var currentAppService: ScreenPalAccessibilityService? = null

    /** 执行一条用户指令；正在执行的任务会先被取消。 */
    fun startTask(prompt: String) {
        val text = prompt.trim()
        if (text.isEmpty()) return
        taskJob?.cancel()
        taskJob = scope.launch { startTaskInternal(text) }
    }

    /** 停止当前任务；指令集回放由执行器在当前步骤后停下，停止的结果照常显示。 */
    fun stopTask() {
        // Read before the state is reset, so the stop message is appended only when something was
        // actually loading.
        val wasRunning = _uiState.value.isLoading
        instructionRunner.stop()
        // A replay's coroutine is not cancelled here. Its finally block in runInstruction resets
        // isReplayPlaying and isLoading once the runner returns.
        if (_uiState.value.isReplayPlaying) return
        taskJob?.cancel()
        busCollectionJob?.cancel()
        agentOrchestrator.cleanupAgents()
        _uiState.value = _uiState.value.copy(isLoading = false, isReplayPlaying = false, progressMessage = "")
        if (wasRunning) appendAssistantMessage("任务已停止")
        // Launched separately on the runtime scope, so it is not tied to the task job just
        // cancelled.
        scope.launch { releaseOnDeviceModel() }
    }

    /** 回放一个已保存的指令集（快捷指令）；[isPreview]（指令创建页的预演）时回放记为一个任务。 */
    fun runInstruction(instructionSetId: String, isPreview: Boolean = false) {
        taskJob?.cancel()
        taskJob = scope.launch {
            // Checked before any state change, so a disabled service leaves the current screen
            // state untouched.
            if (ScreenPalAccessibilityService.instance == null) {
                notifyInstructionServiceDisabled()
                return@launch
            }
            // previewTask is null for ordinary replays, so recordPreviewTask runs only for
            // previews.
            val previewTask = if (isPreview) addPreviewTask(instructionSetId) else null
            _uiState.value = _uiState.value.copy(
                isReplayPlaying = true, isLoading = true, error = null, statusText = null,
                taskCompletedMessage = null, steps = emptyList(),
            )
            try {
                val set = app.instructionRepository.getInstructionSetById(instructionSetId)
                val steps = app.instructionRepository.getStepsForInstructionSet(instructionSetId)
                _uiState.value = _uiState.value.copy(steps = steps.map { it.description.ifBlank { it.type } })
                // Checked again after the repository reads, because the service can be turned off
                // while they suspend.
                if (ScreenPalAccessibilityService.instance == null) {
                    notifyReplayServiceDisabled()
                    return@launch
                }
                val metrics = application.resources.displayMetrics
                val (recordedWidth, recordedHeight) = parseDeviceInfo(set?.deviceInfo, metrics.widthPixels, metrics.heightPixels)
                // coroutineScope does not return until every coroutine launched inside it
                // finishes, so the finally below runs only after the whole replay.
                coroutineScope {
                    runWithStepProgress(
                        executionBlock = {
                            runInstructionSet(
                                instructionRunner, instructionSetId, metrics.widthPixels, metrics.heightPixels,
                                recordedWidth, recordedHeight, 0,
                            )
                            previewTask?.let { recordPreviewTask(it, steps, instructionRunner, recordedWidth, recordedHeight) }
                        },
                        runner = instructionRunner,
                        executableSteps = steps,
                        displayDescriptions = steps.map { it.description.ifBlank { it.type } },
                        runtime = this@AgentRuntime,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled replay is not shown as an error.
                throw e
            } catch (e: Exception) {
                showRunInstructionError(e)
            } finally {
                // Runs on success, error and cancellation alike, and ends the replay state that
                // stopTask leaves in place.
                _uiState.value = _uiState.value.copy(isReplayPlaying = false, isLoading = false)
            }
        }
    }

    fun appendAssistantMessage(text: String, isError: Boolean = false) {
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages + AgentChatMessage(role = "assistant", content = text, isError = isError)
        )
    }

    /** 开始新对话：清空消息，不影响历史任务。 */
    fun newChat() {
        _uiState.value = _uiState.value.copy(
            messages = emptyList(), error = null, currentTaskId = null, steps = emptyList(),
            taskCompletedMessage = null, progressMessage = "",
        )
    }

    /** 在对话区打开一个历史任务：用户指令、执行步骤和结论。 */
    fun openTask(taskId: String) {
        val task = app.taskRepository.tasks.value.firstOrNull { it.id == taskId } ?: return
        _uiState.value = _uiState.value.copy(
            messages = messagesOf(task), error = null, currentTaskId = task.id,
            steps = task.steps.map { it.description },
        )
    }

    /** 用户对一条消息的评价（1 赞，-1 踩，再点一次取消）。 */
    fun setMessageFeedback(messageId: String, feedback: Int) {
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages.map {
                // Choosing the same value twice clears it: 1 then 1 gives 0, while 1 then -1 gives
                // -1.
                if (it.id == messageId) it.copy(feedback = if (it.feedback == feedback) 0 else feedback) else it
            }
        )
    }

    /** 关闭一条红色（错误）消息，同时清除错误提示。 */
    fun dismissMessage(messageId: String) {
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages.filterNot { it.id == messageId }, error = null
        )
    }

    /** 把经总线到达的执行消息写进界面状态（在主线程调用）。 */
    fun handleUiUpdates(message: AgentMessage) {
        when (message) {
            is ProgressUpdateMessage -> _uiState.value = _uiState.value.copy(progressMessage = message.text)
            is StepUpdateMessage -> _uiState.value = _uiState.value.copy(
                steps = _uiState.value.steps + message.description,
                progressMessage = message.description,
            )
        }
    }

    private suspend fun startTaskInternal(prompt: String) {
        val taskId = java.util.UUID.randomUUID().toString()
        var task = Task(id = taskId, prompt = prompt)
        // Captured before the new prompt is added, so the model history holds only earlier rounds.
        val earlierMessages = _uiState.value.messages
        _uiState.value = _uiState.value.copy(
            isLoading = true, error = null, progressMessage = "正在理解指令…", statusText = null,
            taskCompletedMessage = null, currentTaskId = taskId, steps = emptyList(),
            messages = _uiState.value.messages + AgentChatMessage(role = "user", content = prompt),
        )
        // Saved before execution starts, so every later outcome (reply, error or stop) is written
        // onto this entry with updateTask.
        app.taskRepository.addTask(task)
        TaskExecutionReporter.reportInputReceived(application, taskId, prompt)
        ScreenPalAccessibilityService.instance?.let { service ->
            if (service !== currentAppService) {
                currentAppService = service
                currentAppJob?.cancel()
                currentAppJob = scope.launch { collectCurrentApp(service) }
            }
        }
        // A new bus is made for each task, and its collection starts before any step can emit.
        val bus = agentOrchestrator.createBus()
        startBusCollection(this, bus)
        // Launched in the runtime scope rather than as a child of this call, so it is cancelled
        // explicitly in the finally block.
        val timeoutJob = scope.launch { runTimeoutJob() }
        try {
            val reply: String
            // The fast track runs first and skips intent routing. A failed fast-track action is
            // thrown, so it ends in the same error path as other failures.
            val plan = fastTrackHandler.matchAndGeneratePlan(prompt)
            if (plan != null) {
                val metrics = application.resources.displayMetrics
                val result = fastTrackHandler.execute(plan, actionExecutor, metrics.widthPixels, metrics.heightPixels)
                task = task.copy(steps = listOf(TaskStep(description = result.message, action = plan, success = result.success)))
                bus.tryEmit(StepUpdateMessage(result.message))
                if (!result.success) throw IllegalStateException(result.message)
                reply = "已完成：${result.message}"
            } else {
                val preferOnDevice = preferencesRepository.onDeviceIntentRouterEnabled.first()
                if (preferOnDevice) ensureOnDeviceModelReady(this)
                val history = lastRounds(earlierMessages, preferencesRepository.maxContextRounds.first())
                val intent = intentRouter.classify(prompt, preferOnDevice, history)
                // Non-control intents are answered in chat, and an ambiguous control intent gets a
                // clarifying question. Only a clear control intent executes anything.
                reply = when {
                    intent.type != IntentRouter.IntentType.CONTROL -> intent.answer ?: "我在，有什么可以帮你？"
                    intent.ambiguous -> intent.clarifyQuestion ?: "请补充一下你希望我完成的具体操作。"
                    else -> {
                        // A matching enabled skill takes precedence, and runPlan runs only when
                        // none matches. Its updateTask callback rewrites this function's local
                        // task, so the plan state lands in the saved record.
                        val outcome = runSkillIfMatched(prompt, bus) ?: runPlan(prompt, bus) { task = it(task) }
                        if (outcome.first.isNotEmpty()) task = task.copy(steps = task.steps + outcome.first)
                        outcome.second
                    }
                }
            }
            // The reply is stored as the state's note. When no state was set, a minimal one with
            // the prompt as its goal is created.
            task = task.copy(state = (task.state ?: TaskState(goal = prompt)).copy(note = reply))
            app.taskRepository.updateTask(task)
            appendAssistantMessage(reply)
            _uiState.value = _uiState.value.copy(taskCompletedMessage = reply)
            TaskExecutionReporter.reportTaskCompleted(application, taskId, prompt, task.state, task.steps.size)
        } catch (e: CancellationException) {
            // NonCancellable lets the suspending save and report finish although this coroutine is
            // already cancelled; the exception is then rethrown.
            withContext(NonCancellable) {
                app.taskRepository.updateTask(task.copy(state = (task.state ?: TaskState(goal = prompt)).copy(note = "任务已停止")))
                TaskExecutionReporter.reportTaskFailed(application, taskId, prompt, "任务已停止", task.state, task.steps.size)
            }
            throw e
        } catch (e: Exception) {
            // Any other failure is shown in state and in chat, saved as the note and reported. It
            // is not rethrown, so the job completes normally.
            Log.e(TAG, "task failed", e)
            showErrorState(this, e)
            appendAssistantMessage(e.message ?: "任务执行失败", isError = true)
            app.taskRepository.updateTask(task.copy(state = (task.state ?: TaskState(goal = prompt)).copy(note = e.message)))
            TaskExecutionReporter.reportTaskFailed(application, taskId, prompt, e.message ?: "", task.state, task.steps.size)
        } finally {
            // Runs whether the task finished, failed or was stopped, so the timeout always ends
            // and loading always clears.
            timeoutJob.cancel()
            clearLoadingState(this)
        }
    }

    /**
     * 指令与某个已启用技能的按键集匹配时回放它的步骤；没有匹配时返回 null。
     * 返回执行过的步骤和给用户的结论。
     */
    private suspend fun runSkillIfMatched(prompt: String, bus: AgentBus): Pair<List<TaskStep>, String>? {
        // No match, or a matched set with no steps, returns null, and the caller then falls back
        // to model planning.
        val set = InstructionSetMatcher.findBestMatchingInstructionSet(prompt, app.skillRegistry.enabledInstructionSets())
            ?: return null
        if (set.steps.isEmpty()) return null
        if (ScreenPalAccessibilityService.instance == null) {
            notifySkillServiceDisabled()
            // Thrown with the localized message, so startTaskInternal shows it as the task's
            // error.
            throw IllegalStateException(application.getString(com.fenmerel.screenpal_android.R.string.accessibility_service_not_enabled))
        }
        bus.tryEmit(ProgressUpdateMessage("使用技能按键集：${set.name}"))
        // The skill's steps are copied into instruction-step entities tagged with the set's id,
        // the form handed to the runner.
        val steps = set.steps.map {
            InstructionStepEntity(
                instructionSetId = set.id, stepOrder = it.stepOrder, type = it.type,
                params = it.params, description = it.description, delayMs = it.delayMs,
            )
        }
        val metrics = application.resources.displayMetrics
        try {
            coroutineScope {
                runWithStepProgress(
                    executionBlock = RunSkillStepsBlock(
                        instructionRunner, steps, metrics.widthPixels, metrics.heightPixels,
                        metrics.widthPixels, metrics.heightPixels, 0,
                    )::run,
                    runner = instructionRunner,
                    executableSteps = steps,
                    displayDescriptions = steps.map { it.description.ifBlank { it.type } },
                    runtime = this@AgentRuntime,
                )
            }
        } catch (e: Exception) {
            // Cancellation passes through untouched. Any other error updates the skill error state
            // and is rethrown to the caller.
            if (e is CancellationException) throw e
            SkillErrorUpdate(this, e).update()
            throw e
        }
        // Success is read from the runner's final state, so a run that returns without reaching
        // COMPLETED counts as failed. Every step gets that same success flag.
        val done = instructionRunner.state.value == RunnerState.COMPLETED
        val taskSteps = steps.map { TaskStep(description = it.description.ifBlank { it.type }, action = executorAction(it, metrics.widthPixels, metrics.heightPixels).toString(), success = done) }
        if (!done) throw IllegalStateException("按键集「${set.name}」执行失败")
        return taskSteps to "已按技能按键集「${set.name}」完成"
    }

    /**
     * 由执行器模型先规划子任务，再逐步读取界面、决定并执行下一个动作，
     * 直到模型宣布完成或达到最大步数。
     */
    private suspend fun runPlan(
        prompt: String,
        bus: AgentBus,
        updateTask: suspend ((Task) -> Task) -> Unit,
    ): Pair<List<TaskStep>, String> {
        // A null executor config fails the task before any model call.
        val config = ModelConfigManager.getExecutorConfig(application) ?: error("无法获取模型配置，请检查网络连接")
        val client = ModelClient(config.baseUrl)
        suspend fun ask(text: String) = client.chatCompletionSimple(
            listOf(ChatMessage(role = "user", content = listOf(ContentItem(type = "text", text = text)))),
            config.modelName, config.apiKey,
        )
        bus.tryEmit(ProgressUpdateMessage("正在规划任务…"))
        // A plan reply without a parsable object gives no subtasks and a null summary, and
        // execution still goes on.
        val planJson = jsonObjectIn(ask(planPrompt(prompt)))
        // Subtasks are numbered from 1 in reply order, so a two-item array becomes ids 1 and 2.
        val subtasks = planJson?.optJSONArray("subtasks")
            ?.let { array -> (0 until array.length()).map { Subtask(id = it + 1, description = array.optString(it)) } }
            .orEmpty()
        val state = TaskState(goal = prompt, subtasks = subtasks, summary = planJson?.optString("summary"))
        // Written through the caller's callback, so the plan is in the task record before the
        // first action runs.
        updateTask { it.copy(state = state) }
        TaskExecutionReporter.reportPlanCompleted(application, _uiState.value.currentTaskId ?: "", prompt, state)

        val service = ScreenPalAccessibilityService.instance
            ?: error(application.getString(com.fenmerel.screenpal_android.R.string.accessibility_service_not_enabled))
        val metrics = application.resources.displayMetrics
        // With a limit of 0 the loop never runs, and the task ends as not completed.
        val maxSteps = preferencesRepository.maxExecutionSteps.first()
        val steps = mutableListOf<TaskStep>()
        // How the run ended is every subtask's status: COMPLETED when the model finishes, else FAILED.
        suspend fun ended(status: String) = updateTask { it.copy(state = state.copy(subtasks = subtasks.map { s -> s.copy(status = status) })) }
        // Each round dumps the current UI tree, asks the model for one action given everything
        // done so far, and executes it. The displayed step number is steps.size + 1.
        repeat(maxSteps) {
            bus.tryEmit(ProgressUpdateMessage("正在分析界面（第 ${steps.size + 1} 步）…"))
            val uiTree = service.dumpCurrentUiTree()
            // A reply with no JSON object marks the subtasks failed and throws.
            val actionJson = jsonObjectIn(ask(actionPrompt(prompt, state, steps, uiTree, metrics.widthPixels, metrics.heightPixels)))
                ?: run { ended("FAILED"); error("模型没有给出可执行的动作") }
            val result = actionExecutor.execute(actionJson.toString(), metrics.widthPixels, metrics.heightPixels)
            // finish returns before anything is recorded, so the closing message is not counted as
            // a step.
            if (result.finished) {
                ended("COMPLETED")
                return steps to result.message.ifBlank { "任务已完成" }
            }
            val description = actionJson.optString("description").ifBlank { result.message }
            steps += TaskStep(description = description, action = actionJson.toString(), success = result.success)
            bus.tryEmit(StepUpdateMessage(description))
            // A failed action stops the run: the subtasks are marked FAILED and the executor's
            // message becomes the task error.
            if (!result.success) {
                ended("FAILED")
                error(result.message)
            }
        }
        // Running out of steps is returned as a normal reply rather than thrown. It is therefore
        // saved as the note, not shown as an error.
        ended("FAILED")
        return steps to "已达到最大执行步数（$maxSteps），任务未完成"
    }

    /**
     * Asks for a summary and an ordered subtask list, and includes the foreground app last seen in
     * uiState.
     */
    private fun planPrompt(prompt: String) = """
你是手机操作任务的规划器。请把用户任务拆成按顺序执行的子任务。
只输出一个 JSON 对象：{"summary": "一句话概括任务", "subtasks": ["子任务1", "子任务2"]}
当前前台应用：${_uiState.value.currentApp ?: "未知"}
用户任务：$prompt
""".trimIndent()

    /**
     * Each round sees its full context: the action schema, the numbered plan and the executed
     * steps, the screen size and the UI dump.
     */
    private fun actionPrompt(
        prompt: String,
        state: TaskState,
        steps: List<TaskStep>,
        uiTree: String,
        width: Int,
        height: Int,
    ) = """
你是手机操作执行器。根据任务、规划、已执行的步骤和当前界面，决定下一步动作。
坐标使用 0-1000 的相对坐标。只输出一个 JSON 对象，取以下之一：
{"action_type":"do","action":"tap","element":[x,y],"description":"..."}
{"action_type":"do","action":"long_press","element":[x,y],"description":"..."}
{"action_type":"do","action":"swipe","start":[x,y],"end":[x,y],"description":"..."}
{"action_type":"do","action":"type","text":"...","description":"..."}
{"action_type":"do","action":"launch","app":"应用名","description":"..."}
{"action_type":"do","action":"back"} {"action_type":"do","action":"home"} {"action_type":"do","action":"wait","duration":1000}
{"action_type":"finish","message":"给用户的结论"}
用户任务：$prompt
规划：
${state.subtasks.joinToString("\n") { "${it.id}. ${it.description}" }}
已执行步骤：
${steps.withIndex().joinToString("\n") { "${it.index + 1}. ${it.value.description}" }}
当前界面（屏幕 ${width}x${height} 像素）：
$uiTree
""".trimIndent()

    /**
     * Takes the span from the first '{' to the last '}', so text around the object is ignored: 'ok
     * {"a":1} done' yields {"a":1}. Malformed JSON gives null.
     */
    private fun jsonObjectIn(text: String): JSONObject? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull()
    }

    /** The last [rounds] rounds of the conversation (each a user message and what followed it), for the model. */
    private fun lastRounds(messages: List<AgentChatMessage>, rounds: Int): List<ChatMessage> {
        // Starts at the earliest of the last rounds user messages. With user messages at 0, 2 and
        // 4 and rounds 2, the history starts at index 2. A rounds value of 0, or no user message,
        // gives an empty list.
        val first = messages.indices.filter { messages[it].role == "user" }.takeLast(rounds).firstOrNull() ?: return emptyList()
        return messages.drop(first).map { ChatMessage(role = it.role, content = listOf(ContentItem(type = "text", text = it.content))) }
    }

    /**
     * Rebuilds a task's chat as its prompt plus its stored note, which holds the reply, the error
     * or the stop text.
     */
    private fun messagesOf(task: Task): List<AgentChatMessage> = buildList {
        add(AgentChatMessage(role = "user", content = task.prompt))
        task.state?.note?.let { add(AgentChatMessage(role = "assistant", content = it)) }
    }

    /** 指令集的 deviceInfo（"宽x高"）；缺失时按当前屏幕尺寸。 */
    private fun parseDeviceInfo(deviceInfo: String?, width: Int, height: Int): Pair<Int, Int> {
        // Non-numeric parts are dropped before counting: "1080 x 2400" gives 1080 and 2400, while
        // "1080x" leaves one number and falls back to the current size.
        val parts = deviceInfo.orEmpty().split('x').mapNotNull { it.trim().toIntOrNull() }
        return if (parts.size == 2) parts[0] to parts[1] else width to height
    }

    private companion object {
        const val TAG = "AgentRuntime"
    }
}
