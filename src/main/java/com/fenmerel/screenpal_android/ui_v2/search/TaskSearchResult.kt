package com.fenmerel.screenpal_android.ui_v2.search

/**
 * 一条历史任务搜索结果：[title] 为任务指令，[snippet] 为命中的结论或步骤文字（命中在标题时为结论）。
 */
data class TaskSearchResult(
    val taskId: String,
    val title: String,
    val snippet: String,
    val createdAt: Long,
)
