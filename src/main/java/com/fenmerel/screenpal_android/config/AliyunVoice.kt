/*
 * Lists the selectable speech-synthesis voices, pairing the name that is stored and sent with its
 * on-screen label. fromValue maps a saved name back to an entry and falls back to the first voice.
 */
package com.fenmerel.screenpal_android.config

/**
 * 阿里云语音合成的音色：[value] 是保存到偏好设置并传给合成服务的音色名，[label] 是界面上显示的名称。
 */
enum class AliyunVoice(val value: String, val label: String) {
    LONGHUHU_V3("longhuhu_v3", "龙呼呼（童声）"),
    LONGXIAOCHUN_V2("longxiaochun_v2", "龙小淳（知性女声）"),
    LONGXIAOXIA_V2("longxiaoxia_v2", "龙小夏（温柔女声）"),
    LONGCHENG_V2("longcheng_v2", "龙橙（阳光男声）"),
    LONGHUA_V2("longhua_v2", "龙华（活泼童声）"),
    LONGSHU_V2("longshu_v2", "龙书（播报男声）");

    companion object {
        /** 未知或空的音色名回落到默认音色 [LONGHUHU_V3]。 */
        fun fromValue(value: String?): AliyunVoice = entries.find { it.value == value } ?: LONGHUHU_V3
    }
}
