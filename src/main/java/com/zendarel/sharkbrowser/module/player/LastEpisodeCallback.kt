/*
 * Turns a string from a ValueCallback into an episode value for the optional OnGetLastEpisode
 * listener.
 */
package com.zendarel.sharkbrowser.module.player

import android.webkit.ValueCallback

import net.telsario.videosdk.player.PlayerStateListener

internal class LastEpisodeCallback(
    private val episode: PlayerStateListener.OnGetLastEpisode?
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        // Null, empty, or the literal text "null" or "undefined" reports an empty episode;
        // otherwise double quotes are stripped, so "\"12\"" becomes 12.
        if (value.isNullOrEmpty() || value == "null" || value == "undefined")
            episode?.onGetLastEpisode("")
        else
            episode?.onGetLastEpisode(value.replace("\"", ""))
    }
}
