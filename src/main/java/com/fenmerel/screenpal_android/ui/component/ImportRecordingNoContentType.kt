package com.fenmerel.screenpal_android.ui.component

/** Default content type: every item gets none. */
object ImportRecordingNoContentType : Function1<Any?, Any?> {

    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
