/*
 * Lays out the like and import buttons of a community skill detail screen side by side, writing
 * each outcome into MutableState holders supplied by the caller. Liking goes through
 * viewModel.likeSkill. While it runs, isLiking blocks repeat taps and swaps the label for a
 * spinner, and success replaces skillDetail with an updated copy. Importing goes through
 * viewModel.importSkill. On success it sets the import flags, then launches viewModel.refreshSkill
 * in the given scope to reload skillDetail and shouldShowUpdate. Either call's error message lands
 * in errorMessage.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.network.dto.SkillDetailResult
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * skill supplies the like state and the remoteId used for likeSkill, while the separate remoteId
 * parameter is the one used for importing and refreshing.
 */
internal class CommunitySkillDetailRowContent(
    private val viewModel: CommunitySkillViewModel,
    private val skill: SkillDetailResult,
    private val remoteId: String,
    private val coroutineScope: CoroutineScope,
    private val isLiking: MutableState<Boolean>,
    private val skillDetail: MutableState<SkillDetailResult?>,
    private val errorMessage: MutableState<String?>,
    private val isUpdateImport: MutableState<Boolean>,
    private val showImportSuccess: MutableState<Boolean>,
    private val shouldShowUpdate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Both buttons take weight 1f, so after the 16 dp side padding and the 16 dp gap they
        // split the remaining width equally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = {
                    if (!isLiking.value) {
                        // Set before the request so further taps fail the check above, and the
                        // button stays disabled until a callback clears it.
                        isLiking.value = true
                        // The current isLiked is sent, and success flips it on a copy of skill.
                        // For example, isLiked false becomes true, and likeCount takes the count
                        // that onSuccess reports.
                        viewModel.likeSkill(
                            remoteId = skill.remoteId,
                            isLiked = skill.isLiked,
                            onSuccess = { newCount ->
                                isLiking.value = false
                                skillDetail.value = skill.copy(
                                    isLiked = !skill.isLiked,
                                    likeCount = newCount,
                                )
                            },
                            onError = { message ->
                                isLiking.value = false
                                errorMessage.value = message
                            },
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !isLiking.value,
                shape = RoundedCornerShape(18.dp),
            ) {
                if (isLiking.value) {
                    // The 16 dp width is applied before the 8 dp end padding, so the indicator
                    // itself is drawn in the remaining 8 dp.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .width(16.dp)
                            .padding(end = 8.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Text(
                        text = if (skill.isLiked) {
                            stringResource(R.string.community_skill_detail_btn_liked)
                        } else {
                            stringResource(R.string.community_skill_detail_btn_like)
                        },
                    )
                }
            }
            Button(
                onClick = {
                    viewModel.importSkill(
                        remoteId = remoteId,
                        onSuccess = { isUpdate ->
                            isUpdateImport.value = isUpdate
                            showImportSuccess.value = true
                            // Reload the skill detail after a successful import
                            coroutineScope.launch {
                                // refreshSkill receives the state holders themselves, so it can
                                // write the reloaded detail and the update flag directly.
                                viewModel.refreshSkill(
                                    remoteId = remoteId,
                                    result = skillDetail,
                                    shouldShowUpdate = shouldShowUpdate,
                                )
                            }
                        },
                        onError = { message ->
                            errorMessage.value = message
                        },
                    )
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = Color.White,
                ),
            ) {
                // Text takes its default color from LocalContentColor, so providing white here
                // keeps the label white, matching the contentColor in buttonColors.
                CompositionLocalProvider(
                    LocalContentColor provides Color.White,
                ) {
                    Text(
                        text = stringResource(R.string.community_skill_detail_btn_import),
                    )
                }
            }
        }
    }
}
