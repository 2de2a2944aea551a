package com.fenmerel.screenpal_android.core.agent.framework

/** 前台应用变化；未知时为空字符串。 */
data class CurrentAppUpdateMessage(val appName: String) : AgentMessage
