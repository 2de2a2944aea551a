package com.fenmerel.screenpal_android.ui.screen

// Default per-item lambda for the lazy list: every item yields null.
internal object InstructionSetNullContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
