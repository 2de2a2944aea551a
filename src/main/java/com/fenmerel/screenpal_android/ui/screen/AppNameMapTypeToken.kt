package com.fenmerel.screenpal_android.ui.screen

import com.google.gson.reflect.TypeToken

/** appNameMap の保存・復元用の Gson TypeToken */
class AppNameMapTypeToken : TypeToken<Map<String, String>>()
