/*
 * Applies a language tag as the default Locale and to resources. On startup it applies the saved
 * language and watches the preference so the activity is recreated when the language changes.
 */
package com.fenmerel.screenpal_android.util

import android.content.Context
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 语言设置（"zh"、"en"）：作为默认 Locale，并写入应用与当前界面的资源配置。
 */
object LanguageUtils {
    fun apply(context: Context, language: String) {
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        // setOf removes the duplicate when the application and the context share one Resources
        // object.
        for (resources in setOf(context.applicationContext.resources, context.resources)) {
            val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    /** 在 setContent 之前调用：按保存的语言显示此界面，语言改变后重建它。 */
    fun applySaved(activity: ComponentActivity) {
        val preferences = PreferencesRepository(activity)
        // runBlocking holds the calling thread until the first stored value is read, so the locale
        // is set before any UI is built.
        val language = runBlocking { preferences.language.first() }
        apply(activity, language)
        activity.lifecycleScope.launch {
            // Suspends until the saved language differs from the one just applied, then recreates
            // the activity once; the new instance calls applySaved again and watches afresh.
            preferences.language.first { it != language }
            activity.recreate()
        }
    }
}
