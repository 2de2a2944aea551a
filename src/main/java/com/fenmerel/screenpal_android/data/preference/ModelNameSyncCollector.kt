/*
 * Maps each preference snapshot to the stored MODEL_NAME string and emits it downstream; if none
 * was saved, AppConfig.DEFAULT_MODEL_NAME is emitted instead.
 */
package com.fenmerel.screenpal_android.data.preference

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import com.fenmerel.screenpal_android.config.AppConfig

class ModelNameSyncCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferenceKeys.MODEL_NAME] ?: AppConfig.DEFAULT_MODEL_NAME)
    }
}
