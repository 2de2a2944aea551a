/*
 * Bundles the device, skill and action strings for a like request.
 */
package com.fenmerel.screenpal_android.network.dto

data class LikeSkillRequest(val deviceId: String, val skillId: String, val action: String)
