/*
 * Looks up display names for the given packages among the installed apps and merges the ones it
 * finds into a shared Compose map.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenmerel.screenpal_android.util.DeviceUtils

/**
 * 加载缺失的应用名称
 * @param context Android上下文，用于获取已安装应用信息。
 * @param packagesNeedingNames 需要加载应用名称的包名列表。
 * @param packageToAppNameMap 用于存储包名到应用名称映射的 MutableState 对象。
 */
internal fun loadMissingAppNames(
    context: Context,
    packagesNeedingNames: List<String>,
    packageToAppNameMap: MutableState<Map<String, String>>
) {
    val installedAppsInfo = DeviceUtils.getInstalledAppsInfo(context)
    // If two entries share a package name, associate keeps the later label.
    val appNamesMap = installedAppsInfo.associate { it.packageName to it.label }
    val newEntries = packagesNeedingNames.mapNotNull { packageName ->
        val displayName = appNamesMap[packageName]
        // Packages that are not installed or have blank labels are skipped and stay absent from
        // the map.
        if (!displayName.isNullOrBlank()) packageName to displayName else null
    }
    if (newEntries.isNotEmpty()) {
        // += reassigns a new map in which the new pairs override existing keys; the write is
        // skipped when nothing was found.
        packageToAppNameMap.value += newEntries
    }
}
