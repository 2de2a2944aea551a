/*
 * Holds the details of one shared instruction. Most fields are nullable, and isLiked is false
 * unless the caller sets it.
 */
package com.fenmerel.screenpal_android.network.dto

data class InstructionDetailResult(
    val remoteId: String,
    val title: String,
    val description: String?,
    val authorName: String?,
    val deviceInfo: String?,
    val tags: List<String>?,
    val steps: List<Any>?,
    val likeCount: Int,
    val importCount: Int?,
    val createTime: String?,
    val isLiked: Boolean = false
)
