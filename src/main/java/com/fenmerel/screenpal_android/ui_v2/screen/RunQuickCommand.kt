/*
 * Passes a quick command string straight through to the chat view model.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel

fun runQuickCommand(viewModel: V2ChatViewModel, command: String) {
    viewModel.runQuickCommand(command)
}
