/*
 * Backs the instruction library screen by exposing every saved instruction set from the app's
 * instruction repository and by keeping an unsaved, editable list of steps planned by a remote
 * chat-completions model. generateFromScreenshots reads the chosen images on the IO dispatcher and
 * posts them with the description. It parses the JSON array in the reply into generatedSteps and
 * remembers the first screenshot's size, and the step editors then rewrite that list before
 * saveInstruction stores it. Task history and recorded actions are saved the same way through
 * save, which gives steps fresh ids and a contiguous order. publishInstruction uploads a stored
 * set and reports progress through publishStatus.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.preference.Task
import com.fenmerel.screenpal_android.data.preference.TaskRepository
import com.fenmerel.screenpal_android.data.preference.TaskStep
import com.fenmerel.screenpal_android.data.repository.CommunityRepository
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.recording.RecordedAction
import com.fenmerel.screenpal_android.recording.RecordingResult
import com.fenmerel.screenpal_android.recording.recordingResultFromSteps
import com.fenmerel.screenpal_android.util.ActionJsonUtils
import com.fenmerel.screenpal_android.util.DeviceUtils
import com.fenmerel.screenpal_android.util.ToastUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 指令库 ViewModel：指令集列表、截图生成规划（生成、编辑、保存）、由录制或任务保存指令集、删除和发布到社区。
 */
class InstructionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the running Application to be ScreenPalApplication; any other type fails
     * with ClassCastException when the view model is created.
     */
    private val app = application as ScreenPalApplication
    private val instructionRepository = app.instructionRepository

    /** 全部指令集 */
    val instructionSets: StateFlow<List<InstructionSetEntity>> = instructionRepository.getAllInstructionSets()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Written only by generateFromScreenshots and the step editors below; saveInstruction reads it
     * but does not clear it, so saving twice stores the same steps twice under different ids.
     */
    private val _generatedSteps = MutableStateFlow<List<InstructionStepEntity>>(emptyList())

    /** 截图规划生成的步骤（尚未保存，可编辑） */
    val generatedSteps: StateFlow<List<InstructionStepEntity>> = _generatedSteps.asStateFlow()

    /**
     * Set around each planning request; the finally block in generateFromScreenshots returns it to
     * false whether the request succeeds or fails.
     */
    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    /** 截图的尺寸（宽x高），生成步骤的坐标以它为准，保存时写入 deviceInfo */
    private var screenshotSize: String = ""

    /** 请求规划模型的客户端（随视图模型创建，使用当时系统信任的证书） */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 发布到社区的状态 */
    sealed class PublishStatus {
        // Idle is the start state and the one resetPublishStatus restores; publishInstruction
        // moves through Loading to either Success or Error.
        object Idle : PublishStatus()
        object Loading : PublishStatus()
        data class Success(val remoteId: String) : PublishStatus()
        data class Error(val message: String) : PublishStatus()
    }

    private val _publishStatus = MutableStateFlow<PublishStatus>(PublishStatus.Idle)
    val publishStatus: StateFlow<PublishStatus> = _publishStatus.asStateFlow()

    /**
     * 把任务描述和截图（按选择顺序）发给多模态模型，让它规划操作步骤；结果放入 [generatedSteps]。
     */
    fun generateFromScreenshots(
        context: Context,
        description: String,
        uris: List<Uri>,
        apiKey: String,
        baseUrl: String
    ) {
        viewModelScope.launch {
            _isGenerating.value = true
            try {
                // Image reading and the blocking HTTP call run on Dispatchers.IO, and the results
                // are written back after the switch returns.
                val reply = withContext(Dispatchers.IO) {
                    requestPlan(context, description, uris, apiKey, baseUrl)
                }
                // The new list replaces any earlier steps entirely; if parsing throws, the catch
                // below runs and the previous list is kept.
                _generatedSteps.value = parseSteps(reply)
                if (_generatedSteps.value.isEmpty()) {
                    ToastUtils.show(context, "未能生成步骤，请补充描述或截图后重试")
                }
            } catch (e: Exception) {
                // Unreadable images, HTTP errors, malformed replies and an empty URI list all end
                // here as a toast with the exception message.
                Log.e(TAG, "generateFromScreenshots failed", e)
                ToastUtils.show(context, "生成失败：${e.message}")
            } finally {
                _isGenerating.value = false
            }
        }
    }

    /**
     * Builds a request with a system message holding PLAN_PROMPT and a user message whose content
     * is one text part followed by one image part per screenshot in selection order. It sends the
     * request synchronously and returns the content string of the first choice. It also stores the
     * first image's size in screenshotSize, so the deviceInfo written by saveInstruction matches
     * the last planning request.
     */
    private fun requestPlan(
        context: Context,
        description: String,
        uris: List<Uri>,
        apiKey: String,
        baseUrl: String
    ): String {
        val content = JsonArray()
        // All images are read fully into memory before anything is sent; a URI the resolver cannot
        // open aborts the whole request with IOException.
        val images = uris.map { uri ->
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("无法读取截图：$uri")
        }
        // 坐标以第一张截图的尺寸为准
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds fills only the size fields of bounds without allocating a bitmap;
        // images.first() throws NoSuchElementException when no URI was given.
        BitmapFactory.decodeByteArray(images.first(), 0, images.first().size, bounds)
        // A 1080 by 2400 screenshot stores "1080x2400", the same format loadRecordingResult later
        // parses.
        screenshotSize = "${bounds.outWidth}x${bounds.outHeight}"
        content.add(JsonObject().apply {
            addProperty("type", "text")
            addProperty("text", "任务描述：$description\n截图尺寸：$screenshotSize")
        })
        for (bytes in images) {
            content.add(JsonObject().apply {
                addProperty("type", "image_url")
                add("image_url", JsonObject().apply {
                    addProperty("url", "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes))
                })
            })
        }
        val messages = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("role", "system")
                addProperty("content", PLAN_PROMPT)
            })
            add(JsonObject().apply {
                addProperty("role", "user")
                add("content", content)
            })
        }
        val body = JsonObject().apply {
            addProperty("model", VISION_MODEL)
            add("messages", messages)
        }
        // trimEnd drops trailing slashes so a base ending in "/v1/" yields
        // ".../v1/chat/completions" without a double slash.
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response on every path; a non-2xx status throws IOException carrying only
        // the HTTP code, and the reply is read as choices[0].message.content.
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return JsonParser.parseString(text).asJsonObject.getAsJsonArray("choices")
                .first().asJsonObject.getAsJsonObject("message")["content"].asString
        }
    }

    /** 模型回复中的 JSON 数组转成步骤；每个元素除 type、description 外的字段作为参数。 */
    private fun parseSteps(reply: String): List<InstructionStepEntity> {
        // The reply goes through ActionJsonUtils.extractJsonFromText and must then parse as a JSON
        // array of objects, or Gson throws. For example
        // {"type":"click","description":"open","x":120,"y":300} becomes type click, description
        // open and params {"x":120,"y":300}. A missing type defaults to click and a missing
        // description to an empty string.
        val array = JsonParser.parseString(ActionJsonUtils.extractJsonFromText(reply)).asJsonArray
        return array.mapIndexed { index, element ->
            val item = element.asJsonObject
            val params = JsonObject()
            item.entrySet().filter { it.key != "type" && it.key != "description" }
                .forEach { params.add(it.key, it.value) }
            // instructionSetId is left empty here; save fills in the real set id when the steps
            // are stored.
            InstructionStepEntity(
                id = UUID.randomUUID().toString(),
                instructionSetId = "",
                stepOrder = index,
                type = item["type"]?.asString ?: "click",
                params = params.toString(),
                description = item["description"]?.asString ?: "",
                delayMs = STEP_DELAY_MS
            )
        }
    }

    fun deleteStep(stepId: String) {
        // Renumbering keeps stepOrder contiguous from 0 after removal; an unknown id removes
        // nothing.
        _generatedSteps.value = renumber(_generatedSteps.value.filterNot { it.id == stepId })
    }

    fun updateStepDescription(stepId: String, description: String) {
        // Only the description changes; order and params are kept, and an unknown id changes
        // nothing.
        _generatedSteps.value = _generatedSteps.value.map { if (it.id == stepId) it.copy(description = description) else it }
    }

    /** 把步骤移到 [index] 位置（从 0 开始，超出范围时放到两端）。 */
    fun updateStepIndex(stepId: String, index: Int) {
        val steps = _generatedSteps.value.toMutableList()
        val step = steps.firstOrNull { it.id == stepId } ?: return
        steps.remove(step)
        // The index is clamped against the list after removal: with steps A, B, C, moving A to 5
        // removes it, clamps 5 to 2 and gives B, C, A, renumbered 0, 1, 2.
        steps.add(index.coerceIn(0, steps.size), step)
        _generatedSteps.value = renumber(steps)
    }

    /** 设置步骤的点击坐标（截图像素）；null 时去掉坐标。 */
    fun updateStepCoordinates(stepId: String, coordinates: Pair<Int, Int>?) {
        _generatedSteps.value = _generatedSteps.value.map { step ->
            if (step.id != stepId) return@map step
            // A blank params string is treated as an empty object; any other value must be a JSON
            // object or the parse throws.
            val params = JsonParser.parseString(step.params.ifBlank { "{}" }).asJsonObject
            if (coordinates == null) {
                // Only x and y are touched; other keys in params stay as they are.
                params.remove("x")
                params.remove("y")
            } else {
                params.addProperty("x", coordinates.first)
                params.addProperty("y", coordinates.second)
            }
            step.copy(params = params.toString())
        }
    }

    private fun renumber(steps: List<InstructionStepEntity>) = steps.mapIndexed { i, step -> step.copy(stepOrder = i) }

    /**
     * 把生成的步骤保存为新指令集，返回它的 id。标题为任务描述，[note] 作为指令集说明。
     */
    suspend fun saveInstruction(description: String, note: String, isDraft: Boolean): String {
        // A fresh id on each call means every save creates a new set rather than updating the
        // previous one.
        val id = UUID.randomUUID().toString()
        Log.d(TAG, "saveInstruction id=$id draft=$isDraft steps=${_generatedSteps.value.size}")
        // deviceInfo is the screenshot size from the last planning request, which is the
        // coordinate space of the generated steps.
        save(id, description, note, screenshotSize, _generatedSteps.value)
        return id
    }

    /**
     * 由预演任务的执行记录生成指令集：任务中每个带动作的成功步骤成为一步，坐标为本机屏幕像素。
     */
    suspend fun saveInstructionFromHistory(
        taskId: String,
        description: String,
        note: String,
        taskRepository: TaskRepository
    ) {
        // An unknown task id throws IllegalStateException out to the caller.
        val task = taskRepository.getTaskById(taskId) ?: throw IllegalStateException("任务不存在：$taskId")
        // Task coordinates are converted to this device's pixels, so the current screen size is
        // stored as deviceInfo.
        save(UUID.randomUUID().toString(), description, note, screenSize(), stepsFromTask(task.steps))
    }

    /** 把任务保存为指令集（标题为任务指令）。 */
    suspend fun createInstructionFromTask(task: Task) {
        // The task prompt becomes the title and the note is the fixed text shown here.
        save(UUID.randomUUID().toString(), task.prompt, "任务生成", screenSize(), stepsFromTask(task.steps))
    }

    /**
     * 保存录制结果：[instructionSetId] 为空时新建指令集，否则替换该指令集的步骤。
     * 每个录制操作成为一步，录制屏幕尺寸写入 deviceInfo。
     */
    suspend fun saveRecordedInstruction(
        instructionSetId: String,
        originalTitle: String,
        description: String,
        actions: List<RecordedAction>,
        screenWidth: Int,
        screenHeight: Int,
        totalDuration: Long
    ) {
        // A blank id creates a new set; otherwise save reuses the existing set and overwrites its
        // title, description, deviceInfo and steps.
        val id = instructionSetId.ifBlank { UUID.randomUUID().toString() }
        // Each step's description is just its action type and its delay is the recorded
        // delayBefore.
        val steps = actions.mapIndexed { index, action ->
            InstructionStepEntity(
                id = UUID.randomUUID().toString(),
                instructionSetId = id,
                stepOrder = index,
                type = action.actionType,
                params = action.paramsJson,
                description = action.actionType,
                delayMs = action.delayBefore
            )
        }
        Log.d(TAG, "saveRecordedInstruction id=$id actions=${actions.size} duration=$totalDuration")
        // The recorded screen size is stored as "widthxheight", for example "1080x2400".
        save(id, originalTitle, description, "${screenWidth}x${screenHeight}", steps)
    }

    private suspend fun save(
        id: String,
        title: String,
        description: String,
        deviceInfo: String,
        steps: List<InstructionStepEntity>
    ) {
        // Reusing the existing entity through copy keeps its other fields, such as the published
        // flag and remote id, while title, description and deviceInfo are replaced.
        val existing = instructionRepository.getInstructionSetById(id)
        val set = existing?.copy(title = title, description = description, deviceInfo = deviceInfo)
            ?: InstructionSetEntity(id = id, title = title, description = description, deviceInfo = deviceInfo)
        // Every step gets a new random id, this set's id and an order equal to its list position,
        // so callers may pass placeholder ids and orders.
        instructionRepository.saveInstructionSet(
            set,
            steps.mapIndexed { i, step -> step.copy(id = UUID.randomUUID().toString(), instructionSetId = id, stepOrder = i) }
        )
    }

    /**
     * 任务步骤记录的执行器动作（{"action": "tap", "element": [x, y], ...}，坐标为 0..1000 的相对坐标）
     * 转成回放步骤（本机屏幕像素）；失败的步骤、结束动作和无法解析的记录跳过。
     */
    private fun stepsFromTask(taskSteps: List<TaskStep>): List<InstructionStepEntity> {
        // Conversion uses the current display metrics, so results depend on the device and its
        // orientation at save time.
        val metrics = app.resources.displayMetrics
        // Relative coordinates run from 0 to 1000: element [500, 250] on a 1080x2400 screen gives
        // x 540 and y 600, and a missing array or index gives 0.
        fun x(point: JSONArray?) = ((point?.optDouble(0) ?: 0.0) / 1000 * metrics.widthPixels).toInt()
        fun y(point: JSONArray?) = ((point?.optDouble(1) ?: 0.0) / 1000 * metrics.heightPixels).toInt()
        // Only successful steps are converted; an action string that is not valid JSON skips that
        // step rather than failing the whole conversion.
        return taskSteps.filter { it.success }.mapNotNull { step ->
            val action = runCatching { JSONObject(step.action.orEmpty()) }.getOrNull() ?: return@mapNotNull null
            val params = JSONObject()
            // tap and click both become tap and long_press becomes longPress; swipe, type, launch,
            // wait, back and home keep their names, and any other action name drops the step.
            val type = when (val name = action.optString("action")) {
                "tap", "click", "long_press" -> {
                    val element = action.optJSONArray("element")
                    params.put("x", x(element)).put("y", y(element))
                    if (name == "long_press") "longPress" else "tap"
                }
                "swipe" -> {
                    val start = action.optJSONArray("start")
                    val end = action.optJSONArray("end")
                    // A swipe without a duration uses 300 ms.
                    params.put("startX", x(start)).put("startY", y(start)).put("endX", x(end)).put("endY", y(end))
                        .put("duration", action.optLong("duration", 300L))
                    name
                }
                "type" -> {
                    params.put("text", action.optString("text"))
                    name
                }
                "launch" -> {
                    // When no package is given, the app label is looked up through DeviceUtils; if
                    // that also yields null the package is an empty string.
                    params.put("package", action.optString("package").ifBlank {
                        DeviceUtils.getPackageNameByLabel(app, action.optString("app")).orEmpty()
                    })
                    name
                }
                "wait" -> {
                    // A wait without a duration lasts 1000 ms.
                    params.put("duration", action.optLong("duration", 1000L))
                    name
                }
                "back", "home" -> name
                else -> return@mapNotNull null
            }
            // Set id and order are placeholders here; save assigns both.
            InstructionStepEntity(
                id = UUID.randomUUID().toString(),
                instructionSetId = "",
                stepOrder = 0,
                type = type,
                params = params.toString(),
                description = step.description,
                delayMs = STEP_DELAY_MS
            )
        }
    }

    private fun screenSize(): String {
        val metrics = app.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /** 把保存的指令集还原成录制结果，供录制编辑器编辑；坐标按保存时的屏幕尺寸（deviceInfo 中的“宽x高”）。 */
    suspend fun loadRecordingResult(instructionSetId: String): RecordingResult? {
        // Returns null when no set has this id.
        val set = instructionRepository.getInstructionSetById(instructionSetId) ?: return null
        // Takes the first "digits x digits" match in deviceInfo: "1080x2400" yields 1080 and 2400,
        // and text without a match yields 0 for both.
        val size = Regex("(\\d+)x(\\d+)").find(set.deviceInfo)?.groupValues
        val steps = instructionRepository.getStepsForInstructionSet(instructionSetId)
        // Each stored step is passed as its type, params string and delay, in the order the
        // repository returns them.
        return recordingResultFromSteps(
            steps.map { Triple(it.type, it.params, it.delayMs) },
            size?.get(1)?.toInt() ?: 0,
            size?.get(2)?.toInt() ?: 0
        )
    }

    fun deleteInstructionSet(id: String) {
        // No status or error from the deletion is reported back to the UI.
        viewModelScope.launch {
            instructionRepository.deleteInstructionSet(id)
        }
    }

    /**
     * 把指令集及其步骤发布到社区；[tags] 为逗号分隔的标签，deviceInfo 为录制屏幕尺寸，导入方按它换算坐标。
     * 成功后标记为已发布。
     */
    fun publishInstruction(instructionSet: InstructionSetEntity, title: String, author: String, tags: String) {
        viewModelScope.launch {
            _publishStatus.value = PublishStatus.Loading
            try {
                // A blank backend URL preference falls back to DEFAULT_BACKEND_URL; only the first
                // emitted preference value is used.
                val url = PreferencesRepository(app).backendBaseUrl.first().ifBlank { DEFAULT_BACKEND_URL }
                // params is sent as the stored JSON string, not as a nested object.
                val steps = instructionRepository.getStepsForInstructionSet(instructionSet.id).map {
                    mapOf(
                        "stepOrder" to it.stepOrder,
                        "type" to it.type,
                        "params" to it.params,
                        "description" to it.description,
                        "delayMs" to it.delayMs
                    )
                }
                // Tags are split on both the ASCII and the full-width comma and trimmed, so "a,
                // b，,c" becomes a, b and c with the empty piece dropped.
                val result = CommunityRepository(BackendClient(app, url)).publish(
                    localId = instructionSet.id,
                    title = title,
                    description = instructionSet.description,
                    authorName = author,
                    deviceInfo = instructionSet.deviceInfo,
                    tags = tags.split(",", "，").map { it.trim() }.filter { it.isNotEmpty() },
                    steps = steps
                )
                // The local set is marked published with the remote id only after the upload
                // returns; an exception before this leaves the set unchanged and sets Error.
                instructionRepository.updateInstructionSet(instructionSet.copy(isPublished = true, remoteId = result.remoteId))
                _publishStatus.value = PublishStatus.Success(result.remoteId)
            } catch (e: Exception) {
                Log.e(TAG, "publish failed", e)
                // A null exception message falls back to a generic failure text.
                _publishStatus.value = PublishStatus.Error(e.message ?: "发布失败")
            }
        }
    }

    fun resetPublishStatus() {
        // Lets the UI dismiss a finished result; nothing else in this class returns the status to
        // Idle.
        _publishStatus.value = PublishStatus.Idle
    }

    companion object {
        private const val TAG = "InstructionViewModel"
        /**
         * Used only when the backend URL preference is blank.
         */
        private const val DEFAULT_BACKEND_URL = "https://backend.example/api"

        /** 截图规划使用的多模态模型 */
        private const val VISION_MODEL = "qwen-vl-max"

        /** 生成的步骤之间的等待时间（毫秒） */
        private const val STEP_DELAY_MS = 1000L

        /**
         * Asks for a bare JSON array of step objects with type, description and pixel coordinates
         * in the first screenshot; parseSteps depends on that shape.
         */
        private const val PLAN_PROMPT = "你是手机操作规划助手。根据用户的任务描述和按操作顺序给出的截图，规划完成任务的操作步骤。" +
            "只输出一个 JSON 数组，每个元素是一步：{\"type\": \"click|long_press|swipe|input|back|home|wait\", " +
            "\"description\": \"这一步做什么\", \"x\": 横坐标, \"y\": 纵坐标}；坐标是第一张截图中的像素位置，" +
            "滑动用 startX、startY、endX、endY，输入用 text。"
    }
}
