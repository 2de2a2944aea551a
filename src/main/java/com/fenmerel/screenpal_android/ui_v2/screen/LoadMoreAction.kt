/*
 * Adapts the view model's loadMore call into a no-argument function value for callbacks.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2SkillMarketViewModel

class LoadMoreAction(private val viewModel: V2SkillMarketViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMore()
}
