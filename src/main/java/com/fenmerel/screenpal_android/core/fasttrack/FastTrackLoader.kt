/*
 * Reads the rule list from the bundled fast_track_rules.json asset. Jackson's Kotlin module lets
 * the constructor defaults in FastTrackRule apply. Read or parse failures, which Jackson reports
 * as IOException subclasses, produce an empty list instead of an exception.
 */
package com.fenmerel.screenpal_android.core.fasttrack

import android.content.Context
import android.util.Log
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.IOException

class FastTrackLoader(private val context: Context) {
    private val mapper = ObjectMapper()

    init {
        mapper.registerModule(KotlinModule.Builder().build())
    }

    fun loadRules(): List<FastTrackRule> {
        return try {
            val inputStream = context.assets.open("fast_track_rules.json")
            // Jackson needs a TypeReference for List
            mapper.readValue(inputStream, object : TypeReference<List<FastTrackRule>>() {})
        } catch (e: IOException) {
            Log.e("FastTrackLoader", "Failed to load fast track rules", e)
            emptyList()
        }
    }
}
