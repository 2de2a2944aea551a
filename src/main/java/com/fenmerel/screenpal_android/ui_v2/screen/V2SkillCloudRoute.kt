/*
 * Shows the community skill screen behind a top bar with a back button. It reads the backend base
 * URL from preferences once and shows a loading placeholder until that is known. It then builds a
 * backend client and a user-skill repository on that URL and passes them to the community skill
 * view model that drives the content. A separate role view model decides whether the review action
 * appears, and choosing a skill forwards its remote id to the skill-detail callback.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenmerel.screenpal_android.ScreenPalApplication
import com.fenmerel.screenpal_android.data.preference.PreferencesRepository
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository
import com.fenmerel.screenpal_android.network.BackendClient
import com.fenmerel.screenpal_android.ui.screen.CommunitySkillContent
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.CommunitySkillViewModelFactory
import com.fenmerel.screenpal_android.ui_v2.util.rememberV2StatusBarTopPadding
import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2RoleViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun V2SkillCloudRoute(
    onBack: () -> Unit,
    onNavigateToInstructionDetail: (String) -> Unit,
    onNavigateToSkillDetail: (String) -> Unit,
    onOpenReview: () -> Unit
) {
    val context = LocalContext.current
    val app = context.applicationContext as ScreenPalApplication
    val prefsRepo = remember { PreferencesRepository(context) }
    // Null means the URL has not been read yet; the effect below replaces it with a non-blank
    // value, and the change recomposes past the loading guard.
    val backendBaseUrlState = remember { mutableStateOf<String?>(null) }
    val statusBarTopPadding = rememberV2StatusBarTopPadding()

    // 只有审核员才显示审核入口。
    val v2RoleViewModel: V2RoleViewModel = viewModel()
    val v2RoleUiState by v2RoleViewModel.uiState.collectAsStateWithLifecycle()

    // 读取失败或为空时回退到默认后端地址
    LaunchedEffect(Unit) {
        // A throwing read becomes null, null becomes "", and a blank result falls back to the
        // default address, so a failed preference read still ends with a usable URL.
        backendBaseUrlState.value =
            runCatching { prefsRepo.getBackendBaseUrlSync() }.getOrNull().orEmpty()
                .ifBlank { "https://backend.example/api" }
    }

    val baseUrl = backendBaseUrlState.value
    // The first composition always takes this branch because the state starts as null; the early
    // return skips building the client, repository and view model until a URL exists.
    if (baseUrl.isNullOrBlank()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("加载中...")
        }
        return
    }

    // Keying on baseUrl keeps the client across recompositions and rebuilds it only if the URL
    // changes; the repository below is keyed the same way, so the two stay paired.
    val backendClient = remember(baseUrl) { BackendClient(context, baseUrl) }
    val repository = remember(baseUrl) {
        UserSkillRepository(
            dao = app.database.userSkillDao(),
            context = context,
            backendClient = backendClient
        )
    }
    // viewModel() uses the factory only when this owner has no instance yet, so an existing view
    // model keeps the repository it was first created with.
    val communitySkillViewModel: CommunitySkillViewModel = viewModel(
        factory = CommunitySkillViewModelFactory(repository, app.skillRegistry)
    )

    Scaffold(
        topBar = {
            TopAppBar(
                    title = { Text("") },
                    modifier = Modifier.padding(top = statusBarTopPadding),
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        if (v2RoleUiState.isReviewer) {
                            TextButton(
                                onClick = onOpenReview,
                            ) {
                                Text("审核")
                            }
                        }
                    },
                    windowInsets = WindowInsets(0,0,0,0),
                )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            CommunitySkillContent(
                viewModel = communitySkillViewModel,
                onSelectSkill = { remoteSkillId ->
                    onNavigateToSkillDetail(remoteSkillId)
                },
            )
        }
    }
}
