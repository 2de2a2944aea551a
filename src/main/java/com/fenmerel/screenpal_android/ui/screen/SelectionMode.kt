/*
 * Two selection modes, Multi and Single, with no further data or behaviour.
 */
package com.fenmerel.screenpal_android.ui.screen

internal enum class SelectionMode {
    Multi,
    Single,
}
