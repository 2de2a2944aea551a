package com.fenmerel.screenpal_android.ui_v2.component

import kotlin.jvm.internal.Lambda

// Default content type for list items: always null
object V2DrawerContent8ItemsDefault1 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
	/**
	 * Ignores its argument, so every item maps to the same null.
	 */
	override fun invoke(p1: Any?): Nothing? {
		return null;
	}
}
