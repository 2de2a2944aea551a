/*
 * Provides a stable device identifier and lookups over launcher-visible apps.
 * getPackageNameByLabel builds on getInstalledAppsInfo, so every label lookup queries the package
 * manager again.
 */
package com.fenmerel.screenpal_android.util

import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.util.UUID

/**
 * 设备信息：设备 ID 与已安装应用的查询。
 */
object DeviceUtils {

    private const val PREFS_NAME = "device_info"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * 已安装（可从桌面启动）的应用。
     */
    data class AppInfo(val packageName: String, val label: String)

    /**
     * 设备 ID：优先用系统的 ANDROID_ID；取不到时生成一个 UUID 并保存，之后一直返回它。
     */
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        /**
         * ANDROID_ID is preferred; the stored UUID is used only when ANDROID_ID is null or blank.
         */
        if (!androidId.isNullOrBlank()) return androidId
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        /**
         * Once a UUID has been stored, it is returned on every later call without generating a new
         * one.
         */
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        /**
         * apply writes asynchronously, but the generated value is returned immediately.
         */
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    /**
     * 列出桌面上可启动的应用（包名与名称），每个包只出现一次。
     */
    fun getInstalledAppsInfo(context: Context): List<AppInfo> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // An app with several launcher activities appears once, with the label of the first
        // activity returned.
        return pm.queryIntentActivities(intent, 0)
            .map { AppInfo(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .distinctBy { it.packageName }
    }

    /**
     * 按应用名称查包名：先找名称完全相同的（忽略大小写），再找名称互相包含的；找不到返回 null。
     */
    fun getPackageNameByLabel(context: Context, label: String): String? {
        val name = label.trim()
        if (name.isEmpty()) return null
        val apps = getInstalledAppsInfo(context)
        // An exact case-insensitive match wins. For example, "Maps" picks the app labelled "maps"
        // even when another label contains it.
        apps.firstOrNull { it.label.equals(name, ignoreCase = true) }?.let { return it.packageName }
        // Blank labels are skipped because an empty label is contained in every name and would
        // always match. Containment works both ways, so "Map" and "My Maps app" can both find an
        // app labelled "Maps".
        return apps.firstOrNull {
            it.label.isNotBlank() &&
                (it.label.contains(name, ignoreCase = true) || name.contains(it.label, ignoreCase = true))
        }?.packageName
    }
}
