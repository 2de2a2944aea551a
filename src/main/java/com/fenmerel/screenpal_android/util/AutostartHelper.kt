/*
 * Tries a fixed list of vendor autostart settings screens in order. It starts the first one that
 * resolves and opens without error, and otherwise opens this app's details page.
 */
package com.fenmerel.screenpal_android.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 打开各厂商系统的“自启动管理”页；都找不到时打开本应用的详情页。
 */
object AutostartHelper {

    /**
     * Order matters: the first entry that resolves and starts successfully ends the search, so
     * earlier entries take priority on devices that have several.
     */
    private val autostartComponents = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        ComponentName("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC"),
        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
    )

    fun openAutostartSettings(context: Context) {
        val pm = context.packageManager
        for (component in autostartComponents) {
            val intent = Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // resolveActivity skips components that are not installed. startActivity can still
            // throw, for example for an activity that is not exported, and the loop then moves on.
            if (intent.resolveActivity(pm) != null) {
                try {
                    context.startActivity(intent)
                    return
                } catch (e: Exception) {
                    // 该页面不允许外部打开，继续尝试下一个
                }
            }
        }
        // This fallback is outside any try, so a failure to start it propagates to the caller.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
