package com.fenmerel.screenpal_android.ui.screen

/**
 * Returns null for every item, so no item gets a custom key.
 */
object RecordingHistoryNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
