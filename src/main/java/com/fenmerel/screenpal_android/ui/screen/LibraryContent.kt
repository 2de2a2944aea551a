package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.runtime.Composer
import com.fenmerel.screenpal_android.ui.viewmodel.InstructionViewModel
import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillViewModel

// Re-runs the library content with the given composer and change flags.
internal class LibraryContent(
    private val viewModel: InstructionViewModel,
    private val skillViewModel: UserSkillViewModel,
    private val index: Int,
    private val onEdit: (String) -> Unit,
    private val onCancel: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val onClose: () -> Unit,
    private val onSave: (String) -> Unit,
    private val onPublish: (String) -> Unit,
    private val onShare: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * flags is forwarded as given next to changed, changed1 and changed2; none of them are
     * combined here.
     */
    public override fun invoke(composer: Composer?, flags: Int) {
        // Seven callbacks share (String) -> Unit and two share () -> Unit, so only argument
        // position, not the compiler, keeps each one matched.
        libraryContent(
            this.viewModel,
            this.skillViewModel,
            this.index,
            this.onEdit,
            this.onCancel,
            this.onOpen,
            this.onClose,
            this.onSave,
            this.onPublish,
            this.onShare,
            this.onRemove,
            this.changed,
            this.changed1,
            this.changed2,
            composer,
            flags
        )
    }
}
