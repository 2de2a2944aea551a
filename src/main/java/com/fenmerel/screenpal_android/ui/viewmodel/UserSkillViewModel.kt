/*
 * Keeps the "my skills" list as UI models mapped from the local skill table, and edits skills and
 * their instruction sets in that table. Sharing, review submission, review sync, cloud deletion
 * and version checks go through a backend repository built on demand. Instruction sets live in
 * each skill row as a JSON array, so every change parses the array, edits the list, writes the
 * whole row back with a new updatedAt, and then refreshes the app's skill registry. Recording
 * results and the last saved instruction set are held here so the skill editor and the
 * instruction-set editor can hand data to each other. Saves and review sync are ordered through a
 * mutex shared by every instance.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.model.InstructionStep
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity
import com.fenmerel.screenpal_android.data.room.InstructionStepEntity
import com.fenmerel.screenpal_android.data.room.UserSkillEntity
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.recording.RecordingResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 用户技能 ViewModel：本地技能的增删改、按键集的增删、分享、提交审核、审核状态同步、
 * 云端删除与更新检查，并在技能编辑页与按键集编辑页（instructionSetEdit/{id}）之间暂存录制结果。
 */
class UserSkillViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the Application to be ScreenPalApplication, or construction throws
     * ClassCastException.
     */
    private val app = application as ScreenPalApplication
    private val preferencesRepository = PreferencesRepository(application)
    /**
     * One Gson instance parses both the instruction-set JSON and the targetApps map.
     */
    private val gson = Gson()

    /** 仅做本地数据库操作的仓库；联网操作走 [remoteRepository]。 */
    private val localRepository = UserSkillRepository(app.database.userSkillDao(), application)

    /** 按当前后端地址构建，地址变化时重建。 */
    private var remoteRepository: Pair<String, UserSkillRepository>? = null

    /** 全部本地技能，按数据库顺序。 */
    val skills: StateFlow<List<UserSkillUiModel>> = localRepository.getAllSkills()
        .map { list -> list.map { it.toUiModel() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Replaced wholesale by each checkUpdates call, and empty until the first check completes.
     */
    private val _updateStatusMap = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    /** 有云端新版本的技能：键为本地技能 id。 */
    val updateStatusMap: StateFlow<Map<String, Boolean>> = _updateStatusMap.asStateFlow()

    /** 本地全部按键集（导入录制时从中挑选录制生成的按键集）。 */
    val allInstructionSets: Flow<List<InstructionSetEntity>> = app.instructionRepository.getAllInstructionSets()

    // 录制完成后交给按键集编辑页的暂存数据
    var pendingRecordedSteps: List<InstructionStep>? = null
    /**
     * Stays set until cleared by clearPendingRecordingResult or reassigned; reading it does not
     * consume it.
     */
    var pendingRecordingResult: RecordingResult? = null
    /** 正在编辑的既有按键集；新录制时为 null。 */
    var pendingEditingInstructionSet: SkillInstructionSet? = null

    private val _lastSavedInstructionSet = MutableStateFlow<Pair<String, SkillInstructionSet>?>(null)

    /** 按键集编辑页最近一次保存的结果（技能 id 或 "new_skill_pending" 与按键集），技能编辑页据此更新列表。 */
    val lastSavedInstructionSet: StateFlow<Pair<String, SkillInstructionSet>?> = _lastSavedInstructionSet.asStateFlow()

    // Kotlin callers see both the property setter and this function; the JVM names keep them apart.
    @JvmName("storePendingRecordedSteps")
    fun setPendingRecordedSteps(steps: List<InstructionStep>) {
        // Overwrites any earlier steps; reading the property later does not clear them.
        pendingRecordedSteps = steps
    }

    @JvmName("storePendingRecordingResult")
    fun setPendingRecordingResult(result: RecordingResult) {
        pendingRecordingResult = result
    }

    fun clearPendingRecordedSteps() {
        pendingRecordedSteps = null
    }

    fun clearPendingRecordingResult() {
        pendingRecordingResult = null
    }

    fun clearPendingEditingInstructionSet() {
        pendingEditingInstructionSet = null
    }

    fun setLastSavedInstructionSet(skillId: String, instructionSet: SkillInstructionSet) {
        // StateFlow drops an emission equal to the current value, so setting the same pair twice
        // in a row notifies collectors once.
        _lastSavedInstructionSet.value = skillId to instructionSet
    }

    fun clearLastSavedInstructionSet() {
        // Clearing to null after the value is consumed lets an identical pair be delivered again
        // on the next save.
        _lastSavedInstructionSet.value = null
    }

    suspend fun getSkillById(id: String): UserSkillEntity? = localRepository.getSkillById(id)

    fun serializeInstructionSets(instructionSets: List<SkillInstructionSet>): String = gson.toJson(instructionSets)

    /** 空白或无法解析的 JSON 视为没有按键集。 */
    fun parseInstructionSets(json: String?): List<SkillInstructionSet> {
        if (json.isNullOrBlank()) return emptyList()
        // runCatching absorbs malformed JSON, and orEmpty covers Gson returning null for a JSON
        // null literal; both end as an empty list.
        return runCatching {
            gson.fromJson<List<SkillInstructionSet>>(json, object : TypeToken<List<SkillInstructionSet>>() {}.type)
        }.getOrNull().orEmpty()
    }

    /** 已存在同 id 的技能则更新，否则新建；随后刷新技能注册表。 */
    fun saveSkill(skill: UserSkillEntity) {
        viewModelScope.launch {
            // The lock spans the existence check and the write, so two saves of the same new id
            // cannot both insert; the registry refresh runs after the lock is released.
            saveLock.withLock {
                if (localRepository.getSkillById(skill.id) != null) {
                    localRepository.updateSkill(skill)
                } else {
                    localRepository.insertSkill(skill)
                }
            }
            app.skillRegistry.refreshUserSkills()
        }
    }

    fun deleteSkill(id: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            localRepository.deleteSkill(id)
            app.skillRegistry.refreshUserSkills()
            // onSuccess runs only after the row is deleted and the registry refreshed.
            onSuccess()
        }
    }

    /**
     * 将按键集写入技能：同 id 替换，否则追加。技能尚未保存（新建中）时不写库，
     * 由技能编辑页通过 [lastSavedInstructionSet] 收下，随技能一起保存。
     */
    suspend fun upsertInstructionSetToSkill(skillId: String, instructionSet: SkillInstructionSet): Boolean {
        return try {
            // Returns true here, unlike removeInstructionSetFromSkill, which returns false for a
            // missing skill.
            val skill = localRepository.getSkillById(skillId) ?: return true
            // Stored JSON that fails to parse reads as an empty list, so the write below then
            // holds only the new set.
            val sets = parseInstructionSets(skill.instructionSets)
            // Replacement keeps the set's position: stored [A, B] with a new B gives [A, B'],
            // while a new C gives [A, B, C].
            val updated = if (sets.any { it.id == instructionSet.id }) {
                sets.map { if (it.id == instructionSet.id) instructionSet else it }
            } else {
                sets + instructionSet
            }
            localRepository.updateSkill(
                skill.copy(instructionSets = serializeInstructionSets(updated), updatedAt = System.currentTimeMillis())
            )
            app.skillRegistry.refreshUserSkills()
            true
        } catch (e: Exception) {
            Log.e(TAG, "upsertInstructionSetToSkill failed", e)
            false
        }
    }

    suspend fun removeInstructionSetFromSkill(skillId: String, instructionSetId: String): Boolean {
        return try {
            val skill = localRepository.getSkillById(skillId) ?: return false
            // Every set with that id is dropped; an unknown id writes the same list back but still
            // updates updatedAt.
            val sets = parseInstructionSets(skill.instructionSets).filter { it.id != instructionSetId }
            localRepository.updateSkill(
                skill.copy(instructionSets = serializeInstructionSets(sets), updatedAt = System.currentTimeMillis())
            )
            app.skillRegistry.refreshUserSkills()
            true
        } catch (e: Exception) {
            Log.e(TAG, "removeInstructionSetFromSkill failed", e)
            false
        }
    }

    suspend fun getInstructionSetSteps(instructionSetId: String): List<InstructionStepEntity> =
        app.instructionRepository.getStepsForInstructionSet(instructionSetId)

    /** 以纯文本（名称、描述、指令）通过系统分享面板分享技能。 */
    fun shareSkill(id: String) {
        viewModelScope.launch {
            val skill = localRepository.getSkillById(id) ?: return@launch
            // A blank description or instruction is omitted; with both present, the text is name,
            // newline, description, blank line, instruction.
            val text = buildString {
                append(skill.name)
                if (skill.description.isNotBlank()) append("\n").append(skill.description)
                if (skill.instruction.isNotBlank()) append("\n\n").append(skill.instruction)
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, skill.name)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // The chooser is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK on the intent.
            getApplication<Application>().startActivity(
                Intent.createChooser(send, "分享技能").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** 提交审核；成功后本地记下 reviewId，状态置为 PENDING，等待 [syncReviewStatus]。 */
    fun submitForReview(skillId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            // A missing skill reports an error and ends the coroutine, since onError returns Unit.
            val skill = localRepository.getSkillById(skillId) ?: return@launch onError("技能不存在")
            // On success, the local row records the returned reviewId and a PENDING status and
            // drops any earlier review message.
            remote().publishSkillToCommunity(skill)
                .onSuccess { submitted ->
                    localRepository.updateSkill(
                        skill.copy(
                            reviewId = submitted.reviewId,
                            reviewStatus = "PENDING",
                            reviewMessage = null,
                            reviewUpdatedAt = System.currentTimeMillis()
                        )
                    )
                    onSuccess()
                }
                .onFailure { onError(it.message ?: "提交失败") }
        }
    }

    /** 同步待审核技能的状态；通过后技能带上云端 id 与版本。 */
    fun syncReviewStatus(onDone: (String?) -> Unit = {}) {
        viewModelScope.launch {
            // 同步会把先读出的技能行写回：先等进行中的保存写完（保存后返回「我的技能」即同步）
            saveLock.withLock { }
            val result = remote().syncPendingSkillReviews()
            // The registry is refreshed only when the sync succeeds.
            if (result.isSuccess) app.skillRegistry.refreshUserSkills()
            // onDone receives null on success; otherwise it gets the error message, or a fallback
            // text when the exception has none.
            onDone(result.exceptionOrNull()?.let { it.message ?: "同步失败" })
        }
    }

    /** 删除云端技能；成功后本地同 remoteId 的技能解除与云端的关联。 */
    fun deleteCloudSkill(remoteId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            // Local unlinking happens only after the cloud delete succeeds, and only if a local
            // row carries this remoteId.
            remote().deleteCloudSkill(remoteId)
                .onSuccess {
                    localRepository.getSkillByRemoteId(remoteId)?.let { local ->
                        localRepository.updateSkill(
                            local.copy(remoteId = null, isPublished = false, isImported = false, updatedAt = System.currentTimeMillis())
                        )
                    }
                    onSuccess()
                }
                .onFailure { onError(it.message ?: "删除失败") }
        }
    }

    /** 检查导入/发布的技能在云端是否有新版本。 */
    fun checkUpdates() {
        viewModelScope.launch {
            val list = localRepository.getAllSkillsList()
            // Every local skill is sent in one batch, and the returned map replaces the previous
            // one.
            _updateStatusMap.value = remote().batchCheckSkillVersions(list)
        }
    }

    private suspend fun remote(): UserSkillRepository {
        // A failing read or a blank stored URL falls back to the built-in default address.
        val baseUrl = runCatching { preferencesRepository.getBackendBaseUrlSync() }.getOrNull()
            .takeUnless { it.isNullOrBlank() } ?: "https://backend.example/api"
        // Only one repository is cached: it is reused while the URL is unchanged, and a different
        // URL builds and caches a new one, so switching from X to Y and back rebuilds twice.
        remoteRepository?.takeIf { it.first == baseUrl }?.let { return it.second }
        val repository = UserSkillRepository(app.database.userSkillDao(), getApplication(), BackendClient(getApplication(), baseUrl))
        remoteRepository = baseUrl to repository
        return repository
    }

    private fun UserSkillEntity.toUiModel(): UserSkillUiModel {
        val appNames = runCatching {
            // targetApps is a JSON map of package to label; "*" becomes the all-apps label and a
            // blank label falls back to the package, so {"com.x.notes":""} gives ["com.x.notes"];
            // unparseable JSON gives no names.
            gson.fromJson<Map<String, String>>(targetApps, object : TypeToken<Map<String, String>>() {}.type)
        }.getOrNull().orEmpty().map { (pkg, label) -> if (pkg == "*") "全部应用" else label.ifBlank { pkg } }
        return UserSkillUiModel(
            id = id,
            name = name,
            description = description,
            targetAppNames = appNames,
            instructionSetCount = parseInstructionSets(instructionSets).size,
            version = version,
            remoteId = remoteId,
            isPublished = isPublished,
            isImported = isImported,
            reviewStatus = reviewStatus,
            reviewMessage = reviewMessage,
        )
    }

    companion object {
        private const val TAG = "UserSkillViewModel"

        /** 编辑页与「我的技能」各有一个本 ViewModel，保存与审核同步经此排序。 */
        private val saveLock = Mutex()
    }
}
