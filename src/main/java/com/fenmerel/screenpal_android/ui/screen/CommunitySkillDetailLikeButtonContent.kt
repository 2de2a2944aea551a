/*
 * Draws the inside of a like button: a thumbs-up icon, a spacer and a label. Both the icon tint
 * and the label colour depend on `skill.isLiked`. `skill` is fixed when the object is built, so a
 * new liked flag or count needs a new instance. Only `isLiking` is read as state, so changing it
 * redraws this content with the processing label.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult

internal class CommunitySkillDetailLikeButtonContent(
    private val skill: SkillDetailResult,
    private val isLiking: MutableState<Boolean>
) {

    @Composable
    operator fun RowScope.invoke() {
        // Uses the primary colour when liked and onSurfaceVariant otherwise; the label below uses
        // the same test so the two always match.
        Icon(Icons.Default.ThumbUp, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (skill.isLiked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp))
        // While a request is running, the count is hidden; otherwise `likeCount` 12 shows as "点赞
        // (12)".
        Text(if (isLiking.value) "处理中..." else "点赞 (${skill.likeCount})", color = if (skill.isLiked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
