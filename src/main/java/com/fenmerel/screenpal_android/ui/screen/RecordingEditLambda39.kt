package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.fenmerel.screenpal_android.recording.EditableAction

/**
 * Has the same fields as RecordingEditLambda40 but forwards to recordingEditItem39. Icon and
 * modifier may be null and are passed on as they are.
 */
class RecordingEditLambda39(
    private val title: String,
    private val count: Int,
    private val index: Int,
    private val items: List<EditableAction>,
    private val label: String,
    private val icon: Int?,
    private val content: (Composer, Int) -> Unit,
    private val itemContent: (Any?, Any?, Composer, Int) -> Unit,
    private val extra: Int,
    private val onClick: (EditableAction) -> Unit,
    private val modifier: Modifier?,
    private val changedA: Int,
    private val changedB: Int,
    private val changedC: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Captured values go first in declaration order, then the composer and changed from
        // invoke.
        recordingEditItem39(
            title,
            count,
            index,
            items,
            label,
            icon,
            content,
            itemContent,
            extra,
            onClick,
            modifier,
            changedA,
            changedB,
            changedC,
            composer,
            changed
        )
    }

}
