/*
 * Click action that removes the first matching URI from a copy of the list and reports the result.
 */
package com.fenmerel.screenpal_android.ui.screen

import android.net.Uri

internal class RemoveUriAction(
    private val selectedUris: List<Uri>,
    private val uri: Uri,
    private val onUrisChange: (List<Uri>) -> Unit
) : () -> Unit {
    override fun invoke() {
        onUrisChange(selectedUris.toMutableList().apply { remove(uri) })
    }
}
