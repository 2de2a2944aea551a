package com.fenmerel.screenpal_android

import android.app.Application
import com.fenmerel.screenpal_android.core.agent.AgentRuntime
import com.fenmerel.screenpal_android.core.skill.SkillRegistry
import com.fenmerel.screenpal_android.data.preference.ScheduledTaskRepository
import com.fenmerel.screenpal_android.data.preference.TaskRepository
import com.fenmerel.screenpal_android.data.room.AppDatabase
import com.fenmerel.screenpal_android.data.room.InstructionRepository
import com.fenmerel.screenpal_android.manager.ActivationManager
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.overlay.FloatingAssistantService
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.util.LanguageUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The application object: holds the app-wide parts (database, stores, agent runtime, activation)
 * that screens, services and receivers reach through `applicationContext as ScreenPalApplication`.
 */
class ScreenPalApplication : Application() {
    /** The local Room database: my skills and instruction sets. */
    val database: AppDatabase by lazy { AppDatabase.create(this) }

    /** Chat history (tasks, newest first). */
    val taskRepository: TaskRepository by lazy { TaskRepository(this) }

    /** Saved instruction sets and their steps. */
    val instructionRepository: InstructionRepository by lazy { InstructionRepository(database.instructionDao()) }

    /** Scheduled tasks run by TaskScheduler's alarms. */
    val scheduledTaskRepository: ScheduledTaskRepository by lazy { ScheduledTaskRepository(this) }

    /** Activation state and the activate call, shared by the settings screens and the floating assistant. */
    val activationManager: ActivationManager by lazy { ActivationManager(this) }

    /** The agent runtime: runs chat commands, quick commands and scheduled tasks. */
    val agentRuntime: AgentRuntime by lazy { AgentRuntime(this) }

    /** Local skills the agent matches commands against. */
    val skillRegistry: SkillRegistry by lazy { SkillRegistry(this) }

    override fun onCreate() {
        super.onCreate()
        // An expired (local expiry date) or revoked (backend status) activation is turned off at
        // start, before the floating assistant or a wake word can use it.
        MainScope().launch {
            activationManager.checkActivationStatus()
            val backend = PreferencesRepository(this@ScreenPalApplication).getBackendBaseUrlSync().ifBlank { "https://backend.example/api" }
            activationManager.fetchRemoteActivationStatus(BackendClient(this@ScreenPalApplication, backend))
        }
        // The floating-assistant setting starts and stops the overlay service.
        MainScope().launch {
            PreferencesRepository(this@ScreenPalApplication).floatingAssistantEnabled.collect { enabled ->
                if (enabled) FloatingAssistantService.start(this@ScreenPalApplication)
                else FloatingAssistantService.stop(this@ScreenPalApplication)
            }
        }
        // The language setting is the app's locale, from the start and after each change.
        val preferences = PreferencesRepository(this)
        LanguageUtils.apply(this, runBlocking { preferences.language.first() })
        MainScope().launch {
            preferences.language.collect { language -> LanguageUtils.apply(this@ScreenPalApplication, language) }
        }
    }
}
