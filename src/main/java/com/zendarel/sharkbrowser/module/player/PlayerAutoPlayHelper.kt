/*
 * Decides off the main thread whether a newly found web video should fire the caller's auto-play
 * callback, and tracks how far an m3u8 stream's segments are cached. The auto-play check compares
 * the video source with the last one seen, and the page domain with the one stored by
 * setAutoPlayOnWebChange, both under this object's lock. Cache progress is a list of ranges whose
 * last entry holds the current end.
 */
package com.zendarel.sharkbrowser.module.player

import com.zendarel.sharkbrowser.data.WebVideoData
import com.zendarel.sharkbrowser.ext.getDomainStr
import net.telsario.videosdk.player.PlayerHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import kotlin.math.abs

object PlayerAutoPlayHelper {

    private var mCurPlayingDomain = ""
    private var mCurVideoUrl = ""
    @Synchronized
    fun setAutoPlayOnWebChange(currentDomain: String?) {
        if (currentDomain != null) {
            mCurPlayingDomain = getDomainStr(currentDomain, true)
        }
    }

    /**
     * 自动播放视频
     */
    fun isAutoPlayOnWebChange(curUrl: String?, result: WebVideoData, callBack: () -> Unit) {
        doAsync {
            synchronized(this@PlayerAutoPlayHelper) {
            if (!PlayerHelper.autoPlayEnable())
                return@doAsync

            // 一样的地址不处理
            if (mCurVideoUrl == result.videoSrc) {
                return@doAsync
            }
            var isAutoPlay = false
            // Past the equality check above, a non-empty source always differs, so isAutoPlay
            // stays false only when the source is empty.
            if (result.videoSrc.isNotEmpty() && mCurVideoUrl != result.videoSrc) {
                mCurVideoUrl = result.videoSrc
                isAutoPlay = true
            }
            if (!isAutoPlay && (PlayerManager.isPlaying() || PlayerManager.isPlayerVisible() || curUrl == null))
                return@doAsync
            if (getDomainStr(curUrl, true) == mCurPlayingDomain) {
                uiThread {
                    callBack()
                }
            } else {
                // A domain mismatch clears the stored domain until setAutoPlayOnWebChange sets it
                // again.
                mCurPlayingDomain = ""
            }
            }
        }
    }

    data class InitialPoint(var start: Int, var end: Int)

    private var mVideoM3u8TsCaches = mutableListOf<InitialPoint>()

    fun resetM3u8TsCacheProgress() {
        mVideoM3u8TsCaches.clear()
    }

    fun saveM3u8TsCacheProgress(progress: Int) {
        val lastIndex = mVideoM3u8TsCaches.lastOrNull() ?: let {
            mVideoM3u8TsCaches.add(InitialPoint(0, progress))
            return
        }
        // 滑动超过8个  重新记录
        if (abs(progress - lastIndex.end) <= 8) {
            if (progress > lastIndex.end) {
                lastIndex.end = progress
            }
        } else {
            // 重置 选取包含当前点的之前区间添加
            var preInitialPoint: InitialPoint? = null
            mVideoM3u8TsCaches.forEach {
                if (progress in it.start..it.end) {
                    preInitialPoint = it
                }
            }
            preInitialPoint?.let {
                // Appending the same range object again makes it the last entry, so later small
                // steps extend it in place.
                mVideoM3u8TsCaches.add(it)
            } ?: let {
                mVideoM3u8TsCaches.add(InitialPoint(progress, progress))
            }
        }
    }

    fun getM3u8TsCacheProgress(): Int {
        val lastIndex = mVideoM3u8TsCaches.lastOrNull() ?: return 0
        return lastIndex.end
    }
}
