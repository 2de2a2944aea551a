package com.fenmerel.screenpal_android.ui.screen

/** 插入录制的目标：录到的操作放在 [actionId] 之前（[insertBefore]）或之后。 */
data class InsertRequest(
    val actionId: String,
    val insertBefore: Boolean,
)
