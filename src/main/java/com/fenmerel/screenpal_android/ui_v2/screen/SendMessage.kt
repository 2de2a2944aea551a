/*
 * Adapts the view model into a no-argument callback that calls send.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel

internal class SendMessage(private val vm: V2ChatViewModel) : () -> Unit {
    override fun invoke() {
        vm.send()
    }
}
