package com.fenmerel.screenpal_android.ui.screen

import com.fenmerel.screenpal_android.ui.viewmodel.UserSkillUiModel

/** Content type used when the list does not distinguish item types. */
internal object UserSkillNullContentType : (UserSkillUiModel) -> Nothing? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: UserSkillUiModel): Nothing? = null
}
