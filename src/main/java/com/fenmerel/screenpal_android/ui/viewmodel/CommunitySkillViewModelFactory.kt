/*
 * Builds CommunitySkillViewModel instances for ViewModelProvider, passing each new instance the
 * repository and skill registry this factory holds.
 */
package com.fenmerel.screenpal_android.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenmerel.screenpal_android.core.skill.SkillRegistry
import com.fenmerel.screenpal_android.data.repository.UserSkillRepository

/**
 * UserSkillRepository와 SkillRegistry를 CommunitySkillViewModel에 전달하는 Factory.
 */
class CommunitySkillViewModelFactory(
    private val repository: UserSkillRepository,
    private val skillRegistry: SkillRegistry
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a requested supertype such as ViewModel, which still gets
        // a CommunitySkillViewModel.
        if (modelClass.isAssignableFrom(CommunitySkillViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CommunitySkillViewModel(repository, skillRegistry) as T
        }
        // Any other requested class fails with this exception.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
