/*
 * Sets up the OkDownload engine and starts download jobs. initOkDownload installs a logger that
 * routes library messages into the app's log helpers. It also installs a connection factory that
 * sets fixed timeouts and redirects each URL before connecting. Builder gathers a job's optional
 * fields. execute asks the current activity for storage permission and, only when it is granted,
 * packs the set fields into a Bundle and starts DownloadService with them.
 */
package com.zendarel.sharkbrowser.module.download

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.calsavik.base.download.OkHttp3Util
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.Util
import com.liulishuo.okdownload.core.connection.DownloadConnection
import com.liulishuo.okdownload.core.connection.DownloadUrlConnection
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.calsavik.ext.logError
import com.calsavik.ext.logInfo
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import com.calsavik.ext.logWarn
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object DownloadManager {

    /**
     * Must run before anything else obtains the OkDownload instance, so that the logger and
     * connection factory below are the ones used.
     */
    fun initOkDownload(context: Application) {
        Util.setLogger(OkDownloadLog())
        OkDownload.setSingletonInstance(OkDownload.Builder(context)
            .connectionFactory(DownloadConnectionFactory())
            .build()
        )
    }

    /**
     * Maps OkDownload's levels onto the app log: debug goes to verbose, and error logs only tag
     * and message, not the exception passed in. A null tag or message prints as the text null.
     */
    class OkDownloadLog : Util.Logger {
        override fun i(tag: String?, msg: String?) {
            logInfo("$tag:$msg")
        }

        override fun w(tag: String?, msg: String?) {
            logWarn("$tag:$msg")
        }

        override fun d(tag: String?, msg: String?) {
            logVerbose("$tag:$msg")
        }

        override fun e(tag: String?, msg: String?, e: java.lang.Exception?) {
            logError("$tag:$msg")
        }
    }

    class DownloadConnectionFactory : DownloadConnection.Factory {
        override fun create(url: String?): DownloadConnection {
            // Connect and read each time out after 15 000 ms, and a new configuration is built for
            // every connection.
            val config = DownloadUrlConnection.Configuration().connectTimeout(15 * 1000).readTimeout(15 * 1000)
            logTagged("DownloadConnectionFactory", "timeout:$config")
            // An app-server address goes where OkHttp3Util sends the app's other requests.
            val target = url?.toHttpUrlOrNull()?.let { OkHttp3Util.ServerRedirectInterceptor.redirect(it).toString() } ?: url
            // When url is null or is not a parseable HTTP(S) URL, it is used unchanged; otherwise
            // the redirected form is connected to.
            return DownloadUrlConnection(target, config)
        }

    }

    /**
     * Every field starts null and only fields that were set reach the Bundle, so the service sees
     * a missing key rather than a default for anything left unset.
     */
    class Builder {

        //任务类型
        private var action: Int? = null

        private var url: String? = null

        private var name: String? = null

        private var thumbnail: String? = null

        private var add2bookself: Boolean? = null

        private var isVideo: Boolean? = null

        /**
         * 文件后缀名
         */
        private var suffix: String? = null

        /**
         * 文件本地路径
         */
        private var localPath: String? = null

        private var seekPercent: Long? = null

        fun setDownLoadUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setFileName(name: String): Builder {
            this.name = name
            return this
        }

        fun setLocalPath(localPath: String): Builder {
            this.localPath = localPath
            return this

        }

        fun setSuffix(suffix: String): Builder {
            this.suffix = suffix
            return this
        }

        /**
         * A null thumbnail is ignored and keeps any value set earlier.
         */
        fun setThumbNail(thumbnail: String?): Builder {
            if (thumbnail != null)
                this.thumbnail = thumbnail
            return this
        }

        fun setIsAddBookself(addBookself: Boolean): Builder {
            this.add2bookself = addBookself
            return this
        }

        fun setAction(action: Int): Builder {
            this.action = action
            return this
        }

        fun setIsVideo(isVideo: Boolean): Builder {
            this.isVideo = isVideo
            return this
        }

        fun setSeekPercent(seekPercent: Long): Builder {
            this.seekPercent = seekPercent
            return this
        }

        /**
         * Nothing happens when there is no current activity or the permission is refused; context
         * is only used later to start the service.
         */
        fun execute(context: Context?) {
            SharkApp.currentActivity()?.requestPermission(
                BaseActivity.STORAGE_PERMISSIONS,
                "文件下载需要您授予存储读写权限~"
            ) {
                if (it) {
                    toDownload(context)
                }
            }
        }

        private fun toDownload(context: Context?) {
            // These keys are what the started service receives, and some differ from the setter
            // names: localPath is stored as localpath and isVideo as key_isvideo.
            val outseed = Bundle()
            action?.let{
                outseed.putInt("action", it)
            }
            url?.let {
               outseed.putString("url", it)
            }
            name?.let {
               outseed.putString("name", it)
            }
            thumbnail?.let {
               outseed.putString("thumbnail", it)
            }
            add2bookself?.let {
               outseed.putBoolean("add2bookself", it)
            }

            suffix?.let {
               outseed.putString("suffix", it)
            }
            localPath?.let {
               outseed.putString("localpath", it)
            }
            seekPercent?.let {
               outseed.putLong("seek_percent", it)
            }
            isVideo?.let {
               outseed.putBoolean("key_isvideo", it)
            }
            // From Android O on, the service is started with startForegroundService, which obliges
            // it to call startForeground soon after. With a null context no service is started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(
                        Intent(SharkApp.instance, DownloadService::class.java).putExtras(outseed)
                );
            } else {
                context?.startService(
                        Intent(SharkApp.instance, DownloadService::class.java).putExtras(outseed)
                );
            }
        }
    }

}
