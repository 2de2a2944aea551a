/*
 * Defines the typed DataStore keys under which the app's settings and JSON-encoded lists are
 * stored, grouped by feature. The name string of each key is what is written to disk, so renaming
 * one leaves values saved under the old name unread.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * DataStore 偏好设置的键。
 */
object PreferenceKeys {
    // 模型与服务
    val API_KEY = stringPreferencesKey("api_key")
    val BASE_URL = stringPreferencesKey("base_url")
    val BACKEND_BASE_URL = stringPreferencesKey("backend_base_url")
    val MODEL_NAME = stringPreferencesKey("model_name")
    val AI_PROVIDER = stringPreferencesKey("ai_provider")
    val VOLCENGINE_API_KEY = stringPreferencesKey("volcengine_api_key")
    val EXECUTOR_MODEL_BASE_URL = stringPreferencesKey("executor_model_base_url")
    val EXECUTOR_MODEL_NAME = stringPreferencesKey("executor_model_name")
    val EXECUTOR_MODEL_PROVIDER = stringPreferencesKey("executor_model_provider")
    val CONFIG_VERSION = intPreferencesKey("config_version")

    // 执行
    val MAX_CONTEXT_ROUNDS = intPreferencesKey("max_context_rounds")
    val MAX_EXECUTION_STEPS = intPreferencesKey("max_execution_steps")
    val UI_TREE_FIRST_ENABLED = booleanPreferencesKey("ui_tree_first_enabled")
    val ON_DEVICE_INTENT_ROUTER_ENABLED = booleanPreferencesKey("on_device_intent_router_enabled")
    /**
     * Both keys hold a JSON string array as plain text rather than a string set;
     * PreferencesRepository.parseStringSet decodes such text and reads blank or malformed text as
     * an empty set.
     */
    val DISABLED_SKILL_IDS = stringPreferencesKey("disabled_skill_ids")
    val DISABLED_MCP_TOOLS = stringPreferencesKey("disabled_mcp_tools")

    // 语音
    val ASR_TYPE = stringPreferencesKey("asr_type")
    val ASR_URL = stringPreferencesKey("asr_url")
    val ASR_API_KEY = stringPreferencesKey("asr_api_key")
    val ASR_MODEL = stringPreferencesKey("asr_model")
    val TTS_ENABLED = booleanPreferencesKey("tts_enabled")
    val TTS_PROVIDER = stringPreferencesKey("tts_provider")
    val ALIYUN_VOICE = stringPreferencesKey("aliyun_voice")
    val WAKEUP_ENABLED = booleanPreferencesKey("wakeup_enabled")
    val WAKE_WORD = stringPreferencesKey("wake_word")
    val VOICEPRINT_ENABLED = booleanPreferencesKey("voiceprint_enabled")
    /**
     * This is a string key although the repository exposes the threshold as a Float, so reads and
     * writes convert between text and number.
     */
    val VOICEPRINT_THRESHOLD = stringPreferencesKey("voiceprint_threshold")

    // 悬浮助手
    val FLOATING_ASSISTANT_ENABLED = booleanPreferencesKey("floating_assistant_enabled")
    /**
     * The position keys are absent until a position is saved; the repository maps their absence to
     * null rather than to a default.
     */
    val FLOATING_BALL_X = intPreferencesKey("floating_ball_x")
    val FLOATING_BALL_Y = intPreferencesKey("floating_ball_y")
    val FLOATING_BALL_SIZE = intPreferencesKey("floating_ball_size")

    // 界面
    val LANGUAGE = stringPreferencesKey("language")
    val DEVELOPER_MODE_ENABLED = booleanPreferencesKey("developer_mode_enabled")
    val PERMISSION_GUIDE_SHOWN = booleanPreferencesKey("permission_guide_shown")

    // 激活
    val IS_ACTIVATED = booleanPreferencesKey("is_activated")
    val ACTIVATION_EXPIRY_DATE = stringPreferencesKey("activation_expiry_date")
    val ACTIVATION_CODE = stringPreferencesKey("activation_code")

    // 存储的列表（JSON）
    val TASKS = stringPreferencesKey("tasks")
    /**
     * Holds the whole scheduled-task list as one JSON array string, which ScheduledTaskRepository
     * rewrites on every add, update or delete.
     */
    val SCHEDULED_TASKS = stringPreferencesKey("scheduled_tasks")
}
