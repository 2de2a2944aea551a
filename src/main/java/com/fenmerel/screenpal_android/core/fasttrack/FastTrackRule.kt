/*
 * One rule from the JSON file; params maps output keys to templates and defaults to empty.
 */
package com.fenmerel.screenpal_android.core.fasttrack

import com.fasterxml.jackson.annotation.JsonProperty

data class FastTrackRule(
    @JsonProperty("id") val id: String,
    @JsonProperty("pattern") val pattern: String,
    @JsonProperty("action") val action: String,
    @JsonProperty("params") val params: Map<String, String> = emptyMap()
)
