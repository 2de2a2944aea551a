package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityItem

class V2AbilityItemContent(
    private val items: List<V2AbilityItem>,
    private val onOpenDetail: (String) -> Unit,
    private val cardColor: Color,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Mark scope and index as changed unless the caller already knows their state
        var dirty = changed
        // With bits 0xe clear, the caller hasn't said whether scope changed, so compare it now: 4
        // means changed, 2 means same.
        if ((changed and 0xe) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 holds only the "same" bits for scope (2) and index (16), so the row is skipped only
        // when neither changed and the composer allows skipping.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)",
                )
            }

            // The index must fall within the items list captured at construction.
            val item = this.items[index]
            // The group ids must stay fixed so the remembered slot lines up across recompositions.
            composer.startReplaceableGroup(-231134534)
            composer.startReplaceableGroup(1932210311)
            // Reuse the click action until the callback or the item changes
            val invalid = composer.changed(onOpenDetail) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = { onOpenDetail(item.key) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val openDetail = remembered as () -> Unit
            composer.endReplaceableGroup()
            AbilityItemCard(item, openDetail, cardColor)
            composer.endReplaceableGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
