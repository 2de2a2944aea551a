package com.fenmerel.screenpal_android.network.dto

import com.google.gson.annotations.SerializedName

/**
 * 版本更新信息
 */
data class UpdateData(
    @SerializedName("has_update")
    val hasUpdate: Boolean,      // 是否有更新
    @SerializedName("version_code")
    val versionCode: Int,        // 服务器版本号
    @SerializedName("version_name")
    val versionName: String?,    // 服务器版本名称
    @SerializedName("download_url")
    val downloadUrl: String?,    // 下载地址
    @SerializedName("update_log")
    val updateLog: String?,      // 更新日志
    @SerializedName("is_force")
    val isForce: Boolean         // 是否强制更新
)
