/*
 * Pairs a like flag with a like count; neither can be null.
 */
package com.fenmerel.screenpal_android.network.dto

data class LikeSkillResult(val isLiked: Boolean, val likeCount: Int)
