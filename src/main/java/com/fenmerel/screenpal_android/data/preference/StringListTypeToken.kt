/*
 * Subclassing TypeToken keeps List<String> available at runtime, so Gson can build a string list
 * from JSON.
 */
package com.fenmerel.screenpal_android.data.preference

import com.google.gson.reflect.TypeToken

internal class StringListTypeToken : TypeToken<List<String>>()
