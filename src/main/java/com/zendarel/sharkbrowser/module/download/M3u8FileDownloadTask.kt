/*
 * Downloads an HLS playlist and then its segments one at a time, rewriting the saved playlist so
 * that each fetched entry points at its local file. download runs downloadM3U8 on a background
 * thread. One CommonFileObserver handles every response, and the local flag tells it whether a
 * reply is the playlist or a segment. Each saved segment triggers the request for the next entry
 * that is still remote. If a playlist has no segments but names a nested playlist, that playlist
 * is fetched into the same file and its address is stored on the database record, so a later
 * resume can resolve relative entries against it. The first #EXT-X-KEY file is fetched once into
 * the segment folder and the key line is pointed at it.
 */
package com.zendarel.sharkbrowser.module.download

import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.ext.fileNameWithoutExtension
import com.zendarel.sharkbrowser.ext.getBaseUrl
import com.zendarel.sharkbrowser.ext.observeFile
import com.zendarel.sharkbrowser.ext.observeFileWithRetry
import com.zendarel.sharkbrowser.ext.subString
import com.zendarel.sharkbrowser.ext.writeToFile
import com.zendarel.sharkbrowser.manager.FileManager
import com.calsavik.base.GAManager
import com.calsavik.base.download.CommonFileObserver
import com.calsavik.base.download.progress.FileListener
import com.calsavik.base.download.progress.StatusListener
import com.calsavik.base.download.progress.DownloadProgressListener
import com.zendarel.sharkbrowser.db.dbUpdate
import java.io.File
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync

class M3u8FileDownloadTask : IDownloadTask {

    private lateinit var mFileObserver: CommonFileObserver

    /**
     * Set only by the key download's callback once 0.m3u8 is saved. Until then, segments are saved
     * without touching the key line.
     */
    private var isDownKey = false
    /**
     * Cleared after the first rewrite of the #EXT-X-KEY line, so that line is rebuilt once per
     * task instance, across nested downloadM3U8 calls too.
     */
    private var isChangeKey = true
    private var keyLines = ""
    private var keyPath = ""
    private var keyString = ""

    /**
     * mFileObserver is assigned inside the async download call, so pausing or cancelling before
     * that has run does nothing.
     */
    override fun pauseTask() {
        if (::mFileObserver.isInitialized) mFileObserver.cancel()
    }

    override fun cancleTask() {
        if (::mFileObserver.isInitialized) mFileObserver.cancel()
    }

    /**
     * All of downloadM3U8 runs off the calling thread, including the database queries in
     * getInnerUrl, so callback methods are not invoked on the caller's thread.
     */
    override fun download(downloadFileBean: DownloadFileBean, callback: DownloadCallback) {
        doAsync {
            downloadM3U8(downloadFileBean.url, downloadFileBean.localPath, callback)
        }
    }

    override fun delete(deleteUrl: String, localPath: String) {
        FileManager.deleteFile(deleteUrl, localPath)
    }

    /**
     * 获取推荐的分辨率地址
     */
    private fun getM3U8FromM3u8File(url: String, file: File): String? {
        // Returns "" when the file is missing. Returns null when the file has neither a stream tag
        // nor any line mentioning m3u8. Only the line right after the first #EXT-X-STREAM-INF is
        // used, so the first listed variant is chosen whatever its bandwidth.
        if (file.exists()) {
            val lines = file.readLines()
            if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
                val index = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
                val dataStr = lines[index + 1]
                return if (dataStr.startsWith("http")) {
                    dataStr
                } else if (dataStr.startsWith("/")) {
                    url.getBaseUrl() + dataStr
                } else {
                    url + dataStr
                }
            }
            //另外一种方式，直接放在链接中
            val temp = lines.firstOrNull { it.contains("m3u8") }
            return if (temp == null) {
                null
            } else {
                when {
                    temp.startsWith("http") -> {
                        temp
                    }
                    temp.startsWith("/") -> {
                        url.getBaseUrl() + temp
                    }
                    else -> {
                        url + temp
                    }
                }
            }
        }
        return ""
    }

    /**
     * 下载整个M3U8文件
     */
    private fun downloadM3U8(url: String, localPath: String, callback: DownloadCallback) {
        //保存m3u8文件到本地
        val m3u8File = File(localPath)
        // When true, the next response is a playlist; when false, it is a segment. The flag
        // decides which branch of onSuccess handles a reply.
        var flag = true
        var currentUrl = ""
        // Set from the progress listener's isFinish. A response is acted on only if its body was
        // written and this is true; otherwise onFailure is reported.
        var finish = false
        var tsCount = 0
        var baseUrl = url.subString(0, url.lastIndexOf("/") + 1)
        // Segments and the key file share one folder, named after the local playlist file without
        // its extension, under the media group path.
        val saveTsDir = "${FileManager.getGroupPath(FileGroup.MEDIA)}${localPath.fileNameWithoutExtension()}"
        var cancel = false
        val saveTsDirFile = File(saveTsDir).apply {
            if (!exists()) mkdir()
        }
        // Bridges the per-request progress listener: the byte total goes to callback.onStart, and
        // isFinish goes to finish.
        val statusListener = object : StatusListener {
            override fun onBytesRead(total: Long) {
                callback.onStart(total)
            }

            override fun onFinished(aBoolean: Boolean) {
                finish = aBoolean
            }
        }
        mFileObserver = object : CommonFileObserver() {
            override fun onSuccess(response: ResponseBody?) {
                response?.let {
                    if (flag) {
                        //对M3U8文件进行操作
                        val writeResult = response.writeToFile(localPath)
                        if (writeResult && finish) {
                            //写入本地成功，读取文件
                            tsCount = getTsCountFromM3u8File(m3u8File)
                            callback.onProgress(0, 0, tsCount.toLong())

                            val tsList = getTsListFromM3u8File(baseUrl, m3u8File, url)
                            if (tsList == null) {
                                // No remote segments means this is treated as a master playlist.
                                // The local file is deleted and the nested playlist is fetched to
                                // the same path by a fresh downloadM3U8 call, which replaces
                                // mFileObserver. The outer url's record then gets innerM3u8Url so
                                // that getInnerUrl finds the right directory after a restart.
                                val m3u8Url = getM3U8FromM3u8File(baseUrl, m3u8File)
                                if (m3u8Url == null) {
                                    callback.onSuccess(m3u8File)
                                } else {
                                    m3u8File.delete()
                                    downloadM3U8(m3u8Url, m3u8File.absolutePath, callback)
                                    val daoSession = DBManager.daoSession!!
                                    val queryBuilder = daoSession.downloadFileBeanDao.queryBuilder().where(
                                        DownloadFileBeanDao.Properties.Url.eq(url)
                                    )
                                    val downloadFileBeans = queryBuilder.build().list()
                                    if (downloadFileBeans.size > 0) {
                                        val downloadFileBean = downloadFileBeans[0]
                                        downloadFileBean.innerM3u8Url = m3u8Url
                                        daoSession.downloadFileBeanDao.dbUpdate(downloadFileBean)
                                    }
                                }
                            } else {
                                // The key request runs in parallel, and isDownKey turns true only
                                // in its callback, so early segments may be saved before the key
                                // exists.
                                if (!isDownKey) {
                                    val keyUrl = getKeyFromM3u8File(baseUrl, m3u8File)
                                    if (keyUrl != null && keyUrl.isNotEmpty()) {
                                        downloadM3U8Key(keyUrl, saveTsDir)
                                    }
                                }
                                if (!cancel) {
                                    currentUrl = tsList[0]
                                    // Cleared before the request, whose answer may come first.
                                    flag = false
                                    downloadM3U8File(currentUrl, statusListener, this)
                                }
                            }
                        } else {
                            callback.onFailure("server contact error")
                        }
                    } else {
                        // nanoTime gives each segment its own file name, and the playlist entry is
                        // then rewritten to this path.
                        val tsFilePath = "$saveTsDir/${System.nanoTime()}.ts"
                        val writeResult = response.writeToFile(tsFilePath)
                        if (writeResult && finish) {
                            if (!m3u8File.exists()) {
                                m3u8File.createNewFile()
                            }
                            var result: String
                            val content = m3u8File.readText()
                            // An entry may be written as an absolute URL, relative to its host, or
                            // relative to baseUrl, so currentUrl is replaced in all three forms.
                            // The key line is rebuilt only once, and only after the key file is
                            // saved.
                            if (content.contains("#EXT-X-KEY") && isChangeKey && isDownKey) {
                                val step1 = content.replace(currentUrl, tsFilePath)
                                val step2 = step1.replace(currentUrl.replace(currentUrl.getBaseUrl().toString(), ""), tsFilePath)
                                val step3 = step2.replace(currentUrl.replace(baseUrl, ""), tsFilePath)
                                // For `#EXT-X-KEY:METHOD=AES-128,URI="k.key",IV=0x1`, keyString is
                                // the 30 characters before the opening quote. The search starting
                                // at 31 finds the closing quote, so the result is
                                // `...URI="<keyPath>",IV=0x1`.
                                result = step3.replace(keyLines, keyString + "\"${keyPath}\"" + keyLines.substring(keyLines.indexOf("\"", keyString.length + 1) + 1))
                                isChangeKey = false
                            } else {
                                val originBaseUrl = currentUrl.getBaseUrl()
                                val step1 = content.replace(currentUrl, tsFilePath)
                                val step2 = step1.replace(currentUrl.replace(currentUrl.getBaseUrl().toString(), ""), tsFilePath)
                                val step3 = step2.replace(currentUrl.replace(baseUrl, ""), tsFilePath)
                                result = step3.replace(currentUrl.replace(currentUrl.getBaseUrl(), ""), tsFilePath)
                                // When the base from getBaseUrl is shorter than baseUrl and the
                                // absolute URL was not in the file, the part of baseUrl past that
                                // base is removed throughout the result.
                                if (originBaseUrl.length < baseUrl.length && !content.contains(currentUrl)) {
                                    result = result.replace(baseUrl.substring(originBaseUrl.length), "")
                                }
                            }
                            m3u8File.writeText(result)
                            // Rewritten entries now hold local paths. Lines containing
                            // "sharkBrowser" are left out of the list, so when the save folder's
                            // path contains that text, tsList[0] is the next entry still pointing
                            // at the network.
                            val tsList = getTsListFromM3u8File(baseUrl, m3u8File, url)
                            if (tsList == null || tsList.indexOf(url) == tsList.size - 1) {
                                callback.onSuccess(m3u8File)
                            } else {
                                if (tsCount == 0) {
                                    tsCount = getTsCountFromM3u8File(m3u8File)
                                }
                                // Counts every file in the segment folder, which also holds 0.m3u8
                                // once the key is saved.
                                callback.onProgress(0, saveTsDirFile.listFiles().size.toLong(), tsCount.toLong())
                                if (!cancel) {
                                    currentUrl = tsList[0]
                                    downloadM3U8File(currentUrl, statusListener, this)
                                    flag = false
                                }
                            }
                        } else {
                            callback.onFailure("server contact error")
                        }
                    }
                } ?: callback.onFailure("none data")
            }

            override fun onFailure(status: String, msg: String) {
                callback.onFailure(msg)
            }

            // Once this has run, neither success branch requests another segment.
            override fun onCancel() {
                cancel = true
                callback.onCancel()
            }
        }
        // Resume path: the existing local playlist keeps its rewritten local entries, so only the
        // remaining remote ones are fetched. baseUrl becomes the directory from getInnerUrl
        // because a nested playlist's entries are relative to the nested address.
        if (m3u8File.exists()) {
            baseUrl = getInnerUrl(url)
            val tsList = try {
                getTsListFromM3u8File(baseUrl, m3u8File)
            } catch (e: Exception) {
                GAManager.Builder()
                    .setCategory("下载m3u8发生异常")
                    .setAction("当前url：$url")
                    .setLabel("当前异常：$e")
                    .submit()
                null
            }
            // null means no remote entry remains or reading failed, and in both cases the file is
            // reported as complete.
            if (tsList == null) {
                callback.onSuccess(m3u8File)
            } else {
                currentUrl = tsList[0]
                flag = false
                //本地已经存在m3u8文件，直接下载其中的ts文件
                downloadM3U8File(currentUrl, statusListener, mFileObserver)
            }
        } else {
            //本地没有缓存m3u8文件，开始请求该文件
            currentUrl = url
            downloadM3U8File(url, statusListener, mFileObserver)
            flag = true
        }
        cancel = false
        // Called after the first request has been issued, passing false and this task.
        callback.onTaskReady(false, this)
    }

    private fun downloadM3U8Key(url: String, localPath: String) {
        downloadKey(url, localPath, object : FileListener {
            override fun onFileReady(file: File?) {
                keyPath = file!!.absolutePath
                isDownKey = true
            }
        })
    }

    /**
     * 下载key文件，保存为目录下的0.m3u8
     */
    private fun downloadKey(keyUrl: String, path: String, listener: FileListener) {
        // The listener is told only when the write succeeded and the progress listener reported
        // isFinish. Failures and cancels are ignored, so isDownKey then stays false and the key
        // line is never rewritten.
        var finish = false
        // One key file per folder: the key from the first #EXT-X-KEY line is always saved as
        // 0.m3u8.
        val keyFileName = "$path/0.m3u8"
        val keyObserver = object : CommonFileObserver() {
            override fun onSuccess(response: ResponseBody?) {
                response?.let {
                    val writeResult = response.writeToFile(keyFileName)
                    if (writeResult && finish) {
                        listener.onFileReady(File(keyFileName))
                    }
                }
            }

            override fun onFailure(status: String, msg: String) {
            }

            override fun onCancel() {
            }
        }
        val keyObs = download(object : DownloadProgressListener {
            override fun onBytesRead(total: Long) {
            }

            override fun onProgress(progress: Long, total: Long, isFinish: Boolean) {
                finish = isFinish
            }
        }).downloadFileObs("bytes=0-", keyUrl)
        // Unlike playlists and segments, the key is observed with observeFile rather than the
        // retrying helper.
        observeFile(keyObs, keyObserver)
    }

    /**
     * 从#EXT-X-KEY行提取出key文件的路径
     */
    private fun getKeyFromM3u8File(url: String, file: File): String? {
        return try {
            if (file.exists()) {
                val fileLines = file.readLines()
                if (fileLines.any { it.startsWith("#EXT-X-KEY") }) {
                    // The key is taken from the first #EXT-X-KEY line. Any exception yields an
                    // empty string.
                    val index = fileLines.indexOfFirst { it.startsWith("#EXT-X-KEY") }
                    val keyLine = fileLines[index]
                    this.keyLines = keyLine
                    // `#EXT-X-KEY:METHOD=AES-128,URI="k.key"` gives keyString
                    // `#EXT-X-KEY:METHOD=AES-128,URI=` and keyNew `k.key`. The key address then
                    // becomes the playlist directory + "k.key".
                    keyString = keyLine.subString(0, keyLine.indexOf("\""))
                    val keyNew = keyLine.subString(keyLine.indexOf("\"") + 1, keyLine.lastIndexOf("\""))
                    if (keyNew.isNotEmpty()) {
                        if (keyNew.startsWith("/")) {
                            url.getBaseUrl() + keyNew
                        } else {
                            url.subString(0, url.lastIndexOf("/") + 1) + keyNew
                        }
                    } else ""
                } else ""
            } else ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 取得ts 个数
     */
    private fun getTsCountFromM3u8File(file: File): Int {
        // Each #EXTINF tag marks one segment. A missing or empty file gives 0.
        file?.run {
            if (exists()) {
                val fileLines = readLines()
                return if (fileLines.isNotEmpty()) {
                    fileLines.filter {
                        it.startsWith("#EXTINF")
                    }.size
                } else 0
            }
        }
        return 0
    }

    /**
     * 从本地M3U8文件中，获取出所有ts文件的网络地址
     */
    private fun getTsListFromM3u8File(url: String, file: File, flagUrl: String = ""): List<String>? {
        // A missing file gives an empty list, and an existing file with no remote entry gives
        // null. Otherwise the result holds the remote addresses in playlist order.
        val list = arrayListOf<String>()
        if (file.exists()) {
            val fileLines = file.readLines()
            fileLines.forEachIndexed { index, s ->
                if (s.startsWith("#EXTINF")) {
                    // The entry is the line after #EXTINF. If the tag is the last line, the error
                    // is reported to GAManager along with flagUrl, and "" is used in its place.
                    val tsLocalPath = try {
                        fileLines[index + 1]
                    } catch (e: Exception) {
                        GAManager.Builder()
                            .setCategory("下载m3u8发生异常")
                            .setAction("当前url：$flagUrl")
                            .setLabel("当前异常：$e")
                            .submit()
                        ""
                    }
                    if (tsLocalPath.startsWith("http")) {
                        list.add(tsLocalPath)
                    } else if (!tsLocalPath.contains("sharkBrowser")) {
                        if (tsLocalPath.startsWith("/")) {
                            list.add(url.getBaseUrl() + tsLocalPath)
                        } else {
                            list.add(url + tsLocalPath)
                        }
                    }
                }
            }
            return if (list.isEmpty()) null else list
        } else {
            return list
        }
    }

    /**
     * 重试下载m3u8文件
     */
    private fun downloadM3U8File(
        url: String,
        statusListener: StatusListener,
        fileObserver: CommonFileObserver
    ) {
        // "bytes=0-" requests the whole body from the start. The listener feeds statusListener,
        // whose finish flag is checked by the observer's onSuccess after it writes the body.
        val observable = download(object : DownloadProgressListener {
            override fun onBytesRead(total: Long) {
                statusListener.onBytesRead(total)
            }

            override fun onProgress(progress: Long, total: Long, isFinish: Boolean) {
                statusListener.onFinished(isFinish)
            }
        }).downloadFileObs("bytes=0-", url)
        observeFileWithRetry(observable, fileObserver)
    }

    /**
     * 取得已记录的内层m3u8地址所在目录，没有记录时取原地址所在目录
     */
    private fun getInnerUrl(initUrl: String): String {
        // The !! throws if DBManager has no session yet.
        val daoSession = DBManager.daoSession!!
        val datas = daoSession.downloadFileBeanDao.queryBuilder().where(
            DownloadFileBeanDao.Properties.Url.eq(initUrl)
        ).build().list()
        val data = if (datas.size > 0) {
            datas.filter { !it.innerM3u8Url.isNullOrEmpty() }.firstOrNull()
        } else null
        return if (data != null) {
            val url = data.innerM3u8Url
            url.subString(0, url.lastIndexOf("/") + 1)
        } else {
            initUrl.subString(0, initUrl.lastIndexOf("/") + 1)
        }
    }

}
