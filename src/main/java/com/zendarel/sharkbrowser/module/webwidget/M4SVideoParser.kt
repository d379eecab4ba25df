/*
 * Captures the separate audio and video .m4s range requests a Bilibili page makes in the web view,
 * and fetches each one's total size. Once both a video and an audio entry are held, it publishes a
 * VideoData wrapping one MultiSource and asks the browser controller to show the video window.
 * parseBiliVideo sorts each request and hands it to getRangeTotalLenth, which runs in a coroutine
 * on the object's MainScope. mTempMultSource, mLastVideoData and mIsPlayVideo are shared across
 * calls until clear resets them.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.net.Uri
import android.webkit.WebResourceRequest
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.data.VideoData
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.calsavik.ext.logError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.telsario.videosdk.player.MultiSource
import net.telsario.videosdk.player.VideoEntry

object M4SVideoParser:CoroutineScope by MainScope(){

    //bilibili 电脑版的video 标签url
    const val BILIBILI_PC_VIDEO = "blob:https://www.bilibili.com"

    /** The sources captured for the page's video; a new page starts a new one (see [clear]). */
    private var mTempMultSource = MultiSource()

    /**
     * Set only when a full audio and video pair is published.
     */
    private var mLastVideoData:VideoData? = null

    val m4sVideoData: VideoData?
        get() = mLastVideoData

    /**
     * Guards against publishing the same pair twice; set on publish, cleared by a new video URL or
     * by clear.
     */
    @Volatile
    private var mIsPlayVideo = false

    /** Forgets the last capture, so a later page's video button does not replay it. */
    fun clear() {
        mTempMultSource = MultiSource()
        mLastVideoData = null
        mIsPlayVideo = false
    }

    fun parseBiliVideo(
        url: String,
        request: WebResourceRequest?,
        currentTitle: String,
        mBrowserController: SharkBrowserController?
    ){
        // A null request is ignored, since its headers are needed to replay the request.
        val headers = request?.requestHeaders ?: return
        logError("parseBiliVideo", "url" + url)
        logError("parseBiliVideo", "headers" + headers.toString())
        // Only Range requests count: URLs with "30280.m4s" are stored as audio, those with
        // "30032.m4s" as video.
        val hasAudio = url.contains("30280.m4s") && headers.containsKey("Range")
        val hasVideo = url.contains("30032.m4s") && headers.containsKey("Range")

        // A video URL different from the stored one reopens publishing, so the next complete pair
        // is shown again.
        if (mIsPlayVideo && hasVideo && (mTempMultSource.videoSource?.uri?:"").toString() != url){
            mIsPlayVideo = false
        }

        //这地方我采用的写法就是每次都把请求的信息缓存起来，确保能和播放地址对应
        if (hasAudio) {
            getRangeTotalLenth(url, headers, currentTitle, false, mBrowserController)
        }
        if (hasVideo) {
            getRangeTotalLenth(url, headers, currentTitle, true, mBrowserController)
        }
    }

    /**
     * 获取返回信息长度等信息
     */
    private fun getRangeTotalLenth(
        url: String,
        headers: Map<String, String>,
        currentTitle: String,
        videoUri: Boolean,
        mBrowserController: SharkBrowserController?
    ) {
        // GlobalScope.coroutineContext is empty, so the block runs with MainScope's dispatcher and
        // job. ExceptionHandler logs any throw, such as a failed request or a non-numeric total
        // like "*".
        launch(ExceptionHandler() + GlobalScope.coroutineContext) {
            val responseBody = AppApi.getRequestInfo(url, headers)
            if (!responseBody.isSuccessful) return@launch
            val rangeString = responseBody.headers().get("Content-Range") ?: return@launch
            logError("rangeLenth", "rangeLenth:${rangeString}")
            val index = rangeString.indexOf("/")
            if (index == -1) return@launch
            // "bytes 0-1023/4096": the whole piece is asked for, bytes 0 to 4095.
            val rangeLenth = rangeString.substring(index + 1).trim().toLong()
            // Copies the headers, so the caller's map is left untouched.
            val headersParms = headers.toMutableMap()
            headersParms["Range"] = "bytes=0-${rangeLenth - 1}"

            // A later answer for the same kind replaces the earlier entry.
            if (videoUri) {
                mTempMultSource.videoSource =
                    VideoEntry(Uri.parse(url), headersParms)
            } else {
                mTempMultSource.audioSource =
                    VideoEntry(Uri.parse(url), headersParms)
            }

            // Publishes once both pieces are captured, whichever answer came first.
            if (!mIsPlayVideo && mTempMultSource.videoSource != null && mTempMultSource.audioSource != null && url.contains(".m4s")
            ) {
                mIsPlayVideo = true

                // The URL given is that of whichever piece completed the pair.
                val video = VideoData(url, currentTitle, false, false, mTempMultSource)
                mLastVideoData = video
                // The window is shown on the main thread.
                withContext(Dispatchers.Main) {
                    mBrowserController?.showVideoWindow(video)
                }
            }
        }
    }

    /**
     * Registered under the CoroutineExceptionHandler key, so launch finds it. It only logs the
     * error, and the failed capture is dropped.
     */
    private class ExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logError("rangeLenth error", exception.message.toString())
        }
    }

}
