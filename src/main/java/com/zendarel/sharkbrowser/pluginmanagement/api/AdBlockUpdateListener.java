package com.zendarel.sharkbrowser.pluginmanagement.api;

/**
 * Handed to the ad blocker plugin, which reports its rule list updates to it.
 */
public interface AdBlockUpdateListener {
}
