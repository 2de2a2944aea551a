/*
 * Reports whether this app's accessibility service is enabled in system settings or actually
 * connected, and opens the accessibility settings page.
 */
package com.fenmerel.screenpal_android.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.fenmerel.screenpal_android.service.ScreenPalAccessibilityService

/**
 * 无障碍服务状态与设置页跳转。
 */
object AccessibilityServiceHelper {

    /**
     * 系统设置里是否开启了本应用的无障碍服务。
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        // The setting is a colon-separated list of flattened component names; a missing value
        // means nothing is enabled.
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val component = ComponentName(context, ScreenPalAccessibilityService::class.java)
        // Entries are compared as ComponentName objects, so the short ".Class" form and the full
        // class form both match.
        return enabled.split(':').any {
            ComponentName.unflattenFromString(it.trim()) == component
        }
    }

    /**
     * 服务当前是否已连接（可执行操作）。
     */
    fun isServiceRunning(): Boolean = ScreenPalAccessibilityService.instance != null

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context.
     */
    fun goToAccessibilitySettings(context: Context) {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
