/*
 * Forwards an interactive action and its optional extra to the chat view model unchanged.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel

fun handleInteractiveAction(viewModel: V2ChatViewModel, action: String, extra: String?) {
    viewModel.handleInteractiveAction(action, extra)
}
