package com.fenmerel.screenpal_android.ui.screen

import com.google.gson.reflect.TypeToken

// Gson 反序列化已保存的字符串映射所用的类型
class SavedMapTypeToken : TypeToken<Map<String, String>>()
