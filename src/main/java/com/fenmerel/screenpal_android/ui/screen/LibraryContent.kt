package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.Composable
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

// Composes the library content with the captured arguments.
internal class LibraryContent(
    private val viewModel: InstructionViewModel,
    private val skillViewModel: UserSkillViewModel,
    private val initialPage: Int,
    private val onEdit: (String) -> Unit,
    private val onCreateInstruction: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val onCreateSkill: () -> Unit,
    private val onSave: (String) -> Unit,
    private val onPublish: (String) -> Unit,
    private val onShare: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) {
    /**
     * Composes the library with the captured view models, page and navigation callbacks. The
     * save, publish, share and remove callbacks and the change flags are not used by it.
     */
    @Composable
    operator fun invoke() {
        libraryContent(
            this.viewModel,
            this.skillViewModel,
            this.initialPage,
            this.onEdit,
            this.onCreateInstruction,
            this.onOpen,
            this.onCreateSkill
        )
    }
}
