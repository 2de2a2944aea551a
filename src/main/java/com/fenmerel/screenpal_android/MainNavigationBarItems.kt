/*
 * Draws four bottom navigation items that all read and write one caller-owned MutableIntState
 * holding the selected tab index. Each item is selected when the state equals its fixed index, and
 * a click writes that index, so the caller decides which tab content to show from the same value.
 */
package com.fenmerel.screenpal_android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.MainNavigationBarItems(
    currentTab: MutableIntState
) {
    // Indices 0 to 3 must match the caller's tab mapping; a value outside that range leaves no
    // item highlighted.
    NavigationBarItem(
        selected = currentTab.intValue == 0,
        onClick = { currentTab.intValue = 0 },
        icon = { Icon(Icons.Default.Home, contentDescription = null) },
        label = { Text(stringResource(id = R.string.tab_home)) }
    )
    // Icons pass a null content description because the text label already names the tab.
    NavigationBarItem(
        selected = currentTab.intValue == 1,
        onClick = { currentTab.intValue = 1 },
        icon = { Icon(Icons.Default.List, contentDescription = null) },
        label = { Text(stringResource(id = R.string.tab_library)) }
    )
    NavigationBarItem(
        selected = currentTab.intValue == 2,
        onClick = { currentTab.intValue = 2 },
        icon = { Icon(Icons.Default.Star, contentDescription = null) },
        label = { Text(stringResource(id = R.string.tab_ai_model)) }
    )
    NavigationBarItem(
        selected = currentTab.intValue == 3,
        onClick = { currentTab.intValue = 3 },
        icon = { Icon(Icons.Default.Person, contentDescription = null) },
        label = { Text(stringResource(id = R.string.tab_settings)) }
    )
}
