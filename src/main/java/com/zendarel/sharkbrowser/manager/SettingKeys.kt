/*
 * Holds the string keys under which app settings are saved and read.
 */
package com.zendarel.sharkbrowser.manager

object SettingKeys {

    /**
     * The values are case-sensitive stored keys that mix snake_case, camelCase and a capital D, so
     * changing one loses settings saved under the old string.
     */
    const val KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW = "key_open_player_on_system_window"

    // 首次使用视频播放提醒
    const val KEY_FIRST_USE_VIDEO_PLAYER= "key_first_use_video_player"

    // 音量键翻页
    const val KEY_TURN_PAGE_BY_VOLUME_KEY= "turnPageByVolumeKey"


    const val KEY_SAVE_SYSTEM_SCREEN_DORMANCY= "key_save_system_screen_dormancy"

    //提前加载章节数据
    const val KEY_IN_ADVANCE_LOAD_CHAPTER = "key_in_advance_load_chapter"

    // 小说阅读 屏幕休眠时间
    const val KEY_NOVEL_SCREEN_DORMANCY = "key_novel_screen_Dormancy"
    // 小说阅读 字号档位
    const val KEY_NOVEL_FONT_SIZE_GEAR = "key_novel_font_size_gear"

    // 小说阅读 退出阅读模式
    const val KEY_NOVEL_EXIT_ON_READMODE = "key_novel_exit_on_readmode"

}
