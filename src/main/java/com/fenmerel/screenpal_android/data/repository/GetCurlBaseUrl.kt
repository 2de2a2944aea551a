package com.fenmerel.screenpal_android.data.repository

/**
 * 获取 curl 命令用的后端地址。
 *
 * - 已配置的地址为空白 → 使用默认地址。
 * - 否则 → 使用已配置的值。
 */
internal suspend fun UserSkillRepository.getCurlBaseUrl(): String = curlBaseUrl(prefsRepo)
