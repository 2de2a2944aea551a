/*
 * Lists the selectable speech engines, each with a stored value and a display label.
 */
package com.fenmerel.screenpal_android.config

import com.fenmerel.screenpal_android.R

enum class TtsProvider(val value: String, val labelResId: Int) {
    SYSTEM("system", R.string.voice_package_system),
    ALIYUN("aliyun", R.string.voice_package_aliyun);

    companion object {
        fun fromValue(value: String): TtsProvider {
            // Any unrecognized stored value falls back to SYSTEM.
            return entries.find { it.value == value } ?: SYSTEM
        }
    }
}
