/*
 * Shows a searchable multi-select list of the apps DeviceUtils reports, and returns the chosen
 * package names with their labels. The app list is loaded once and sorted by label. The query and
 * the selection are remembered state, and each recomposition recomputes the visible subset from
 * them. Tapping a row toggles its package in a list that keeps tap order. Confirm passes that list
 * plus a package-to-label map; dismissing calls onDismiss and returns nothing.
 */
package com.fenmerel.screenpal_android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.R
import com.fenmerel.screenpal_android.util.DeviceUtils

/**
 * 目标应用选择对话框：列出桌面可启动的应用，可按名称或包名搜索、多选。
 * 确认时回传所选包名（按勾选顺序）及其应用名称。
 */
@Composable
fun AppSelectorDialog(
    currentSelectedPackages: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<String>, Map<String, String>) -> Unit
) {
    val context = LocalContext.current
    // remember has no keys, so the list loads only on first composition; apps installed while the
    // dialog is open do not appear.
    val apps = remember { DeviceUtils.getInstalledAppsInfo(context).sortedBy { it.label } }
    var query by remember { mutableStateOf("") }
    // The "*" entry is removed from the starting selection, so confirm never returns it. This seed
    // is read only once, so later changes to currentSelectedPackages are ignored while the dialog
    // stays composed.
    var selected by remember { mutableStateOf(currentSelectedPackages.filter { it != "*" }) }
    // The query is trimmed and matched case-insensitively against the label or the package name. A
    // blank query shows every app, and " NOTES " matches the package "com.example.notes".
    val shown = apps.filter {
        query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) ||
            it.packageName.contains(query.trim(), ignoreCase = true)
    }

    // Confirm builds names only from packages in the loaded list. A preselected package that is
    // not in the list stays in the returned list but has no name entry. The confirm label shows
    // how many packages are selected.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.app_selector_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.app_selector_search_label)) },
                    placeholder = { Text(stringResource(R.string.app_selector_search_placeholder)) },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // An empty result shows a message instead of the list; this also covers the case
                // where no apps loaded at all.
                if (shown.isEmpty()) {
                    Text(
                        stringResource(R.string.app_selector_empty_result),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                } else {
                    // The height is capped at 360dp so a long list scrolls inside the dialog
                    // instead of growing it.
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // LazyColumn keys must be unique, so each package name may appear only
                        // once in the loaded list.
                        items(shown, key = { it.packageName }) { app ->
                            val checked = app.packageName in selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Unchecking removes the package and checking appends it
                                        // at the end, so the returned order is the order of
                                        // checking.
                                        selected = if (checked) selected - app.packageName else selected + app.packageName
                                    }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A null onCheckedChange leaves the row as the only click target,
                                // so tapping the box or the text toggles in the same way.
                                Checkbox(checked = checked, onCheckedChange = null)
                                Column(Modifier.padding(start = 8.dp)) {
                                    Text(app.label, style = MaterialTheme.typography.bodyMedium)
                                    Text(
                                        app.packageName,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val names = apps.filter { it.packageName in selected }.associate { it.packageName to it.label }
                onConfirm(selected, names)
            }) { Text(stringResource(R.string.app_selector_confirm_format, selected.size)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        shape = RoundedCornerShape(16.dp)
    )
}
