/*
 * Holds two string key constants, one for a PC and one for a mobile UA setting.
 */
package com.zendarel.sharkbrowser.fragment

object UaSettingKeys {

    const val uaPcIdentifyKey = "key_ua_setting_pc_identify"

    const val uaMbIdentifyKey = "key_ua_setting_mb_identify"
}
