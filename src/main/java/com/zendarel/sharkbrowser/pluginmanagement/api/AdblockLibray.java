package com.zendarel.sharkbrowser.pluginmanagement.api;

/**
 * The ad block rule lists the ad blocker plugin can subscribe to.
 */
public enum AdblockLibray {
    ADPlus,
    Chinese,
    CJX_ANNOYANCE,
    CJXList,
    XINGGS
}
