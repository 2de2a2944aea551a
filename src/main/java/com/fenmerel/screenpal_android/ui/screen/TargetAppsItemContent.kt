/*
 * Edits a newline-separated list of target package names, where a line holding only "*" means
 * every app. The string in targetAppsInput is parsed into a list on each change, and every chip
 * and dialog action writes a rebuilt string back, which triggers the next parse. Each package gets
 * a removable chip, labelled from packageToAppNameMap when that map holds a distinct name. Further
 * chips select all apps or open AppSelectorDialog, whose confirm also merges app names into the
 * map. A hint line below reports the empty, all-apps, at-limit or under-limit state.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.ui.component.AppSelectorDialog

/**
 * The caller owns both MutableState parameters and sees every write made here. showErrors only
 * changes the colour of the empty-selection hint.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun TargetAppsItemContent(
    targetAppsInput: MutableState<String>,
    packageToAppNameMap: MutableState<Map<String, String>>,
    showErrors: Boolean,
) {
    // This state is remembered locally, so the dialog closes if this composable leaves
    // composition.
    val showAppSelector = remember { mutableStateOf(false) }

    // 1. 문자열로 저장된 패키지 목록을 리스트로 파싱
    // targetAppsInput.value 가 변경될 때만 리스트를 다시 계산
    val packageList = remember(targetAppsInput.value) {
        // Blank lines are dropped, so "a\n\nb\n" gives [a, b]. Duplicate lines are kept and each
        // one gets its own chip.
        targetAppsInput.value
            .lines()
            .filter { it.isNotBlank() }
    }
    // "전체 앱" 선택 여부 확인
    val isAllAppsSelected = packageList.contains("*")
    // 5개까지만 허용
    val maxApps = 5

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.target_apps_label),
                style = MaterialTheme.typography.labelLarge,
            )
            // 전체 앱이 아니고, 선택된 앱이 있을 때만 카운트 표시
            if (!isAllAppsSelected && packageList.isNotEmpty()) {
                // The count turns to the error colour once there are five or more entries, for
                // example 5 of 5.
                val isAtLimit = packageList.size >= maxApps
                Text(
                    text = stringResource(
                        R.string.target_apps_count_format,
                        packageList.size,
                        maxApps
                    ),
                    color = if (isAtLimit) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "전체 앱" 선택 시 칩 하나만 표시
            if (isAllAppsSelected) {
                // A tap clears the whole string. This also drops any packages listed alongside
                // "*", and the editor returns to the empty state.
                InputChip(
                    selected = true,
                    onClick = { targetAppsInput.value = "" }, // 전체 앱 선택 해제
                    label = { Text(text = stringResource(R.string.app_apply_all_label)) },
                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp)) },
                )
            } else {
                // 전체 앱이 아닐 때 - 개별 앱들 표시
                packageList.forEach { pkg ->
                    val appName = packageToAppNameMap.value[pkg]
                    // The raw package name is shown when the map has no entry for it, has a blank
                    // entry, or has an entry that only repeats the package name.
                    val displayName =
                        if (appName.isNullOrBlank() || appName == pkg) pkg else appName
                    InputChip(
                        selected = true,
                        onClick = {
                            val newList = packageList
                                .filter { it != pkg }
                                .joinToString("\n")
                            targetAppsInput.value = newList
                        },
                        label = {
                            Text(text = displayName)
                        },
                        trailingIcon = { Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    )
                }
                if (packageList.isEmpty()) {
                    // This chip is offered only when nothing is selected, so it can never add "*"
                    // next to other packages.
                    InputChip(
                        selected = false,
                        onClick = { targetAppsInput.value = "*" },
                        label = { Text(text = stringResource(R.string.app_apply_all_label)) },
                        leadingIcon = { Icon(Icons.Default.Apps, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    )
                }
                // The add chip disappears at five entries, so the selector cannot be opened from
                // that state.
                if (packageList.size < maxApps) {
                    InputChip(
                        selected = false,
                        onClick = { showAppSelector.value = true },
                        label = { Text(text = stringResource(R.string.add_app_label)) },
                        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // This checks the raw string rather than the parsed list. A string made only of blank
        // lines is therefore treated as empty.
        if (targetAppsInput.value.isBlank()) {
            Text(
                text = stringResource(R.string.target_apps_hint_select_one),
                color = if (showErrors) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (isAllAppsSelected) {
            Text(
                text = stringResource(R.string.target_apps_hint_all),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (packageList.size >= maxApps) {
            // Packages are not treated as at the limit when "*" is present, because the all-apps
            // branch above is checked first.
            Text(
                text = stringResource(R.string.target_apps_limit_reached_format, maxApps),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                text = stringResource(R.string.target_apps_limit_format, maxApps),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // 앱 선택 다이얼로그 표시
    if (showAppSelector.value) {
        // The dialog gets the currently parsed list. Its result replaces the whole string rather
        // than appending to it.
        AppSelectorDialog(
            currentSelectedPackages = packageList,
            onDismiss = { showAppSelector.value = false },
            onConfirm = { selectedPackages, appNames ->
                // 최대 5개로 제한
                val limitedPackages = selectedPackages.take(maxApps)
                targetAppsInput.value = limitedPackages.joinToString("\n")
                // 앱 이름 매핑 업데이트
                packageToAppNameMap.value = packageToAppNameMap.value + appNames
                showAppSelector.value = false
            }
        )
    }
}
