/*
 * Stores the Aliyun voice and replaces any earlier value; the parameter is non-null, so this block
 * never clears the key.
 */
package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.MutablePreferences

/** 保存阿里云音色 */
internal class SaveAliyunVoiceBlock(
    private val voice: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PreferenceKeys.ALIYUN_VOICE] = voice
    }
}
