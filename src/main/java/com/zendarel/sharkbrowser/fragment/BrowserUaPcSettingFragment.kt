package com.zendarel.sharkbrowser.fragment

/** Edits the desktop browser identifier (user agent). */
class BrowserUaPcSettingFragment : BrowserIdentifyingSettingFragment(UaSettingKeys.uaPcIdentifyKey,
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36")
