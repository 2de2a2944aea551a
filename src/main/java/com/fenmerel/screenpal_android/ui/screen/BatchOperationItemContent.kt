/*
 * Renders the batch operation bar as a lazy list item, passing the state's selected count and
 * forwarding select-all and deselect-all to the view model.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenmerel.screenpal_android.recording.RecordingEditState
import com.fenmerel.screenpal_android.ui.viewmodel.RecordingEditViewModel

/**
 * 批量操作栏列表项：全选、取消全选，以及打开批量删除和批量间隔对话框。
 */
internal class BatchOperationItemContent(
    private val state: RecordingEditState,
    private val viewModel: RecordingEditViewModel,
    private val showBatchDeleteDialog: MutableState<Boolean>,
    private val showBatchIntervalDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The delete and interval buttons open their dialogs only by setting the shared flags to
        // true; nothing here sets them back to false.
        BatchOperationBar(
            selectedCount = state.selectedCount,
            onSelectAll = { viewModel.selectAll() },
            onDeselectAll = { viewModel.deselectAll() },
            onBatchDelete = { showBatchDeleteDialog.value = true },
            onBatchInterval = { showBatchIntervalDialog.value = true }
        )
    }
}
