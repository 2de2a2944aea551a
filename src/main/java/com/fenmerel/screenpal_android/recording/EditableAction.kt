package com.fenmerel.screenpal_android.recording

/** 编辑页中的一个操作：稳定的 [id]，以及列表中的展开、选中状态。 */
data class EditableAction(
    val id: String,
    val action: RecordedAction,
    val isExpanded: Boolean = false,
    val isSelected: Boolean = false,
)
