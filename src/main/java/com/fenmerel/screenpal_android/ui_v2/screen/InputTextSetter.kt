/*
 * Adapts the view model into a (String) -> Unit callback forwarding each text to updateInputText.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2ChatViewModel

internal class InputTextSetter(private val vm: V2ChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        vm.updateInputText(text)
    }
}
