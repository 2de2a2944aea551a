/*
 * Checks and requests exemption from battery optimization for this app.
 */
package com.fenmerel.screenpal_android.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * 后台运行相关的权限：电池优化白名单。
 */
object BackgroundPermissionChecker {

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // When no PowerManager is available, the app is reported as not exempt.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * 请求把本应用加入电池优化白名单；系统不支持该请求页时打开电池优化设置列表。
     */
    @SuppressLint("BatteryLife")
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no activity handles the direct request, startActivity throws and the general
        // optimization list is opened instead. That second start is not guarded.
        try {
            context.startActivity(request)
        } catch (e: Exception) {
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
