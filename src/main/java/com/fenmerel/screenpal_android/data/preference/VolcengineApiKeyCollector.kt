package com.fenmerel.screenpal_android.data.preference

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 将偏好设置映射为火山引擎 API Key。 */
internal class VolcengineApiKeyCollector<T>(
    private val collector: FlowCollector<String?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Emits null while the key is unset. A value that is not Preferences throws
        // ClassCastException.
        collector.emit((value as Preferences)[PreferenceKeys.VOLCENGINE_API_KEY])
    }
}
