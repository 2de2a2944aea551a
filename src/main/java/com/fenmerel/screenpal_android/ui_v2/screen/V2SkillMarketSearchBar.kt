/*
 * Renders a single-line search row with a search icon, a transparent text field bound to the view
 * model's query, and a clear button. Each edit writes the query at once through updateQuery, then
 * schedules a delayed refresh in the caller's scope. That scheduled job replaces any pending one
 * kept in searchJob. Pressing the keyboard's search action refreshes immediately and drops focus.
 * Because searchJob and scope come from the caller, the pending job is shared across
 * recompositions only while the caller keeps passing the same Ref instance.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketUiState
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

@Composable
fun V2SkillMarketSearchBar(
    viewModel: V2SkillMarketViewModel,
    focusManager: FocusManager,
    uiState: State<V2SkillMarketUiState>,
    searchJob: Ref.ObjectRef<Job?>,
    scope: CoroutineScope
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This icon is decorative; a null contentDescription keeps it out of accessibility
        // announcements.
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(8.dp))
        // The field is controlled: its text is read from uiState rather than held locally, so
        // typed characters appear only once updateQuery's change reaches uiState.
        TextField(
            value = uiState.value.query,
            onValueChange = { q ->
                viewModel.updateQuery(q)
                // Debounce: refresh only once typing has paused for 350 ms
                searchJob.element?.cancel()
                searchJob.element = scope.launch {
                    // For example, keys pressed at 0, 100 and 200 ms cancel the first two jobs, so
                    // only the third reaches refresh, at about 550 ms.
                    delay(350)
                    viewModel.refresh()
                }
            },
            modifier = Modifier
                .weight(1f)
                .align(Alignment.CenterVertically),
            textStyle = MaterialTheme.typography.bodyMedium.copy(textAlign = TextAlign.Start),
            placeholder = { Text("搜索", style = MaterialTheme.typography.bodyMedium) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                viewModel.refresh()
                focusManager.clearFocus()
            }),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                cursorColor = MaterialTheme.colorScheme.primary
            )
        )
        // The clear button exists only while there is text; once the query is emptied, the next
        // recomposition removes it.
        if (uiState.value.query.isNotEmpty()) {
            // Clearing calls refresh directly and leaves any pending searchJob running, so one
            // more refresh can follow within 350 ms.
            IconButton(
                onClick = {
                    viewModel.updateQuery("")
                    viewModel.refresh()
                },
                modifier = Modifier.size(24.dp)
            ) {
                Icon(Icons.Default.Close, contentDescription = "清空", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
