package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 将偏好设置映射为火山引擎 API Key。 */
internal class VolcengineApiKeyCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null while the key is unset.
        collector.emit(value[PreferenceKeys.VOLCENGINE_API_KEY])
    }
}
