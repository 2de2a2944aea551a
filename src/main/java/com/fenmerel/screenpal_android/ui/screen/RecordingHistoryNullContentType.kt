package com.fenmerel.screenpal_android.ui.screen

/**
 * Returns null for every item, so all items share one content type.
 */
object RecordingHistoryNullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
