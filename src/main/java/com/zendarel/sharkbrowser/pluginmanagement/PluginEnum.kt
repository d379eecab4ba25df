package com.zendarel.sharkbrowser.pluginmanagement

/**
 * The plugins (dynamic feature splits): [model] is the split's name, [modelName] the name shown
 * to the user.
 */
enum class PluginEnum(val model: String, val modelName: String) {
    VOICE_SYNTHESIS("PluginVoiceSynthesis", "语音合成"),
    IJKPLAYER("PluginIJKPlayer", "IJK播放器"),
    JIEBA("PluginJieBa", "结巴分词"),
    READER("PluginReader", "小说阅读器"),
    ADBLOCKER("PluginAdblock", "广告拦截"),
    VIDEOCLIP("PluginVideoClip", "视频剪辑")
}
