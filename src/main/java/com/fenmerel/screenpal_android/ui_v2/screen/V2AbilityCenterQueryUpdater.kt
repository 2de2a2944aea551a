/*
 * Wraps the view model's query update as a plain String-to-Unit callback that forwards each query
 * unchanged.
 */
package com.fenmerel.screenpal_android.ui_v2.screen

import com.fenmerel.screenpal_android.ui_v2.viewmodel.V2AbilityCenterViewModel

internal class V2AbilityCenterQueryUpdater(
    private val receiver: V2AbilityCenterViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        return receiver.updateQuery(query)
    }
}
