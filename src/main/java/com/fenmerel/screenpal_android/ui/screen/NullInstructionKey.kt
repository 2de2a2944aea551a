package com.fenmerel.screenpal_android.ui.screen

// Default per-item lambda for the lazy list: every item yields null.
internal object NullInstructionKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(p1: Any?): Any? = null
}
