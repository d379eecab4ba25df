/*
 * Manages the browser's download area on shared storage and the database rows that describe it.
 * The folder getters resolve lazily: each returns null without storage permission and creates its
 * folder on first use. The download folder holds one sub-folder per file group, chosen by file
 * suffix, plus a hidden trash folder. Download records are created, looked up by url or local
 * path, deleted together with their files, or moved to trash with a recycle record, so the
 * download table and the disk change together. Listing helpers wrap plain files and folders in
 * download beans and give files a synthetic url starting with "zjzy", so the delete routines look
 * those files up by path instead.
 */
package com.zendarel.sharkbrowser.manager

import android.app.usage.StorageStatsManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import com.litesuits.common.io.FileUtils
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DeleteFileBean
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.db.dao.LocalNovelBeanDao
import com.zendarel.sharkbrowser.event.FileManagerEvent
import com.zendarel.sharkbrowser.ext.deleteAll
import com.zendarel.sharkbrowser.ext.equlasPath
import com.zendarel.sharkbrowser.ext.extensionFromFilePath
import com.zendarel.sharkbrowser.ext.fileNameWithoutExtension
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.ext.hasPermissions
import com.zendarel.sharkbrowser.ext.hashString
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.db.DaoHelper
import org.jetbrains.anko.doAsync
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * A singleton whose only state is the lazily cached folder paths, so every caller shares one set
 * of folders.
 */
object FileManager {


    /**
     * Returns null when storage permission is missing. The default value and any value saved by
     * setDownloadFilePath end with a slash, which getGroupPath relies on when it appends group
     * names.
     */
    fun getDownloadFileDir() = mDownloadFilePath

    fun getPrivacyFileDir() = mPrivacyFileDir

    /**
     * 下载目录
     */
    private var mDownloadFilePath: String? = null
        get() {
            // Permission is checked on every read, before the cache is consulted, so a path cached
            // earlier is hidden again once permission is revoked.
            if (!hasPermissions(SharkApp.instance, BaseActivity.STORAGE_PERMISSIONS))
                return null
            // A saved setting wins. An empty setting falls back to an app-specific Downloads
            // folder on Android 10 and later, and to the shared storage root on older versions.
            if (field == null) {
                var location = SettingsManager.getString("key_file_download_path")
                if (location.isEmpty()) {
                    location =
                        if (SDK_INT >= Build.VERSION_CODES.Q) {
                            SharkApp.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath + "/sharkBrowser/DOWNLOAD/"
                        } else {
                            Environment.getExternalStorageDirectory().absolutePath + "/sharkBrowser/DOWNLOAD/"
                        }
                }
                field = location
                // Reading mDownloadFilePath here re-enters this getter, which now finds field set
                // and returns it, so the folder is created only on first resolution.
                val f = File(mDownloadFilePath)
                if (!f.exists()) {
                    f.mkdirs()
                }
            }
            return field
        }

    /**
     * Ignores a path that does not exist yet. Otherwise the path is normalised to end with a slash
     * and persisted, so callers can append names directly. Example: "/sdcard/Dl" is stored as
     * "/sdcard/Dl/".
     */
    fun setDownloadFilePath(newPath: String) {
        if (!File(newPath).exists()) {
            return
        }
        mDownloadFilePath = if (newPath.endsWith("/")) {
            newPath
        } else {
            newPath + "/"
        }
        SettingsManager.put("key_file_download_path", mDownloadFilePath)
    }

    /**
     * Points at internal app storage and has no trailing slash, yet it still returns null without
     * storage permission, because the same check guards every folder getter here.
     */
    var mSharkAdListFileDir: String? = null
        get() {
            if (!hasPermissions(SharkApp.instance, BaseActivity.STORAGE_PERMISSIONS))
                return null
            if (field == null) {
                field = SharkApp.instance.filesDir.path
                val f = File(mSharkAdListFileDir)
                if (!f.exists()) {
                    f.mkdirs()
                }
            }
            return field
        }

    private var mPrivacyFileDir: String? = null
        get() {
            if (!hasPermissions(SharkApp.instance, BaseActivity.STORAGE_PERMISSIONS))
                return null
            if (field == null) {
                // The leading dot marks the folder hidden, so getChildFiles and getAllChildFiles
                // skip it when listing its parent.
                field = Environment.getExternalStorageDirectory().absolutePath + "/sharkBrowser/.Privacy/"

                logTagged("FileManager", mPrivacyFileDir!!)

                val f = File(mPrivacyFileDir)
                if (!f.exists()) {
                    f.mkdirs()
                }
            }
            return field
        }


    var mSharkFileDir: String? = null//用于存放shark文件夹
        get() {
            if (!hasPermissions(SharkApp.instance, BaseActivity.STORAGE_PERMISSIONS))
                return null
            if (field == null) {
                // updateNovelCover removes exactly this string's length from the front of novel
                // paths, so this form, including the trailing slash, must prefix every stored
                // novel path.
                field = Environment.getExternalStorageDirectory().absolutePath + "/sharkBrowser/"
                val f = File(mSharkFileDir)
                if (!f.exists()) {
                    f.mkdirs()
                }
            }
            return field
        }

    fun getStorageDirectory() = Environment.getExternalStorageDirectory().absolutePath

    fun isRootPath(path: String) = equlasPath(getDownloadFileDir(), path)

    /**
     * The result is whole gigabytes, truncated by Long division before toInt. Example:
     * 64,000,000,000 bytes gives 59.
     */
    fun getTotalSpace(): Int {
        // Android 8.0(api 26)以上
        return if (SDK_INT >= Build.VERSION_CODES.O) {
            //使用StorageStatsManager 类获取 给定卷的 磁盘空间信息 和 给定用户或存储分区的应用程序信息
            val storageStatsManager =
                SharkApp.instance.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
            // 获取总容量大小
            val totalBytes =
                storageStatsManager.getTotalBytes(SharkApp.instance.applicationInfo.storageUuid)
            totalBytes / 1024 / 1024 / 1024

        } else {
            // Despite its name, availableBlocks holds the total block count here, so the product
            // is the volume size, not the free space.
            val stat = StatFs(getStorageDirectory())
            //总块数
            val availableBlocks = stat.blockCountLong
            //块大小
            val blockSize = stat.blockSizeLong
            availableBlocks * blockSize / 1024 / 1024 / 1024
        }.toInt()//单位G
    }

    /**
     * 获取可用空间
     */
    fun getFreeSpace(): String {
        // Uses StatFs on the shared storage root at every API level and returns truncated whole
        // gigabytes as text. Example: 10,000,000,000 free bytes gives "9".
        val stat = StatFs(getStorageDirectory())
        //可用块数
        val availableBlocks: Long = stat.availableBlocksLong
        //块大小
        val blockSize: Long = stat.blockSizeLong
        return (availableBlocks * blockSize / 1024 / 1024 / 1024).toString() + ""//单位G
    }

    /**
     * 获取已用空间
     */
    fun getUseSpace(): Float {
        // On Android 8 and later, the total is divided as a Long and truncated to whole gigabytes
        // before the float step. The free amount is truncated only to whole megabytes and then
        // divided by 1024f. Example: a total of 64,000,000,000 and free space of 10,000,000,000
        // bytes give 59 - 9536/1024f, which is 49.6875.
        return if (SDK_INT >= Build.VERSION_CODES.O) {
            //使用StorageStatsManager 类获取 给定卷的 磁盘空间信息 和 给定用户或存储分区的应用程序信息
            val storageStatsManager =
                SharkApp.instance.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
            // 获取总容量大小
            val totalBytes =
                storageStatsManager.getTotalBytes(SharkApp.instance.applicationInfo.storageUuid)
            // 获取卷的 可用磁盘空间
            val freeBytes =
                storageStatsManager.getFreeBytes(SharkApp.instance.applicationInfo.storageUuid)
            totalBytes / 1024 / 1024 / 1024 - freeBytes / 1024 / 1024 / 1024f

        } else {
            val stat = StatFs(getStorageDirectory())
            //可用块数
            val availableBlocks: Long = stat.availableBlocksLong
            //块大小
            val blockSize: Long = stat.blockSizeLong
            val blockCount: Long = stat.blockCountLong
            // Both terms are truncated to whole megabytes and then become fractional gigabytes, so
            // this older path does not truncate the total the way the newer path does.
            val freeSpace: Float = availableBlocks * blockSize / 1024 / 1024 / 1024f
            blockCount * blockSize / 1024 / 1024 / 1024f - freeSpace
        }

    }

    /**
     * 将根目录中的文件移动到不同文件夹
     */
    fun migrateDownloadFiles() {
        // Runs on an Anko background thread and reports nothing back when it finishes.
        doAsync {
            getDownloadFileDir()?.also {
                File(it).also { storDir ->
                    storDir.listFiles()?.forEach { file ->
                        if (file.run { !FileGroup.values().map {
                                    group -> group.name
                            }.contains(file.name.removePrefix(".")) }
                        ) {
                            FileUtils.moveToDirectory(
                                file,
                                getFileGroupPathBySuffix(file.name.getStrSuffix())
                                    .run {
                                        File(this)
                                    },true
                            )
                        }
                    }
                }
                // Rows still tagged with the DOWNLOAD group get their localPath rewritten to the
                // group folder plus downloadName. When the name has no dot, a dot and the old
                // path's suffix are appended. Only the row changes here; the files were moved
                // above.
                val qb = DBManager.daoSession!!
                    .downloadFileBeanDao
                val list =
                    DaoHelper.queryBuilder(qb).where(DownloadFileBeanDao.Properties.FileGroup.eq(FileGroup.DOWNLOAD.name))
                        .build().list()
                list?.forEach {
                    val downloadName = if (it.downloadName.contains(".")) {
                        getFileGroupPathBySuffix(it.localPath.getStrSuffix()) +
                                it.downloadName
                    } else {
                        getFileGroupPathBySuffix(it.localPath.getStrSuffix()) +
                                it.downloadName + "." + it.localPath.getStrSuffix()
                    }
                    it.localPath = downloadName
                    val downloadFileBeanDao = DBManager.daoSession!!
                        .downloadFileBeanDao
                    DaoHelper.update(downloadFileBeanDao,it)
                }
            }
        }
    }

    /**
     * 将小说路径从shark目录迁移到下载目录
     */
    fun updateNovelCover(){
        // Runs on a plain thread. Each novel's new path is the download folder plus the part of
        // its old path after mSharkFileDir, cut by length only. Example:
        // ".../sharkBrowser/novel/a.txt" becomes the download folder plus "novel/a.txt". Only
        // database rows change; no file is moved.
        Thread(){
            val session = DBManager.daoSession!!
            val noves = session.localNovelBeanDao.queryBuilder().list()
            noves.forEach {
                val newpath = getDownloadFileDir() + it.localPath.substring(mSharkFileDir!!.length)
                // onlyUpdatePath stays false, so each novel's name is also reset from the new file
                // name.
                renameWithNovel(it.localPath,newpath)
            }
        }.start()
    }

    /**
     * 根据文件组获得文件夹目录
     */
    fun getGroupPath(group: FileGroup): String {
        // The privacy folder lies outside the download folder and skips the mkdirs below, because
        // its own getter creates it.
        if (group == FileGroup.PRIVACY){
            return getPrivacyFileDir().toString()
        }
        // Trash gets a dot prefix so it stays hidden from the listing helpers; every other group
        // is a plain sub-folder. Example: with download folder "/d/", PICTURE gives "/d/PICTURE/"
        // and TRASH gives "/d/.TRASH/". A missing folder is created on each call, so callers can
        // write into the result straight away.
        val newDir =
            if (group == FileGroup.TRASH) getDownloadFileDir() + "." + group.name + "/"
            else {
                getDownloadFileDir() + group.name + "/"
            }
        File(newDir).also {
            if (!it.exists())
                it.mkdirs()
        }
        return newDir
    }

    /**
     * 最近下载: the rows of finished downloads (their files sit in the type folders).
     */
    fun getRecentDownloads(): MutableList<DownloadFileBean> = DaoHelper.queryBuilder(DBManager.daoSession!!.downloadFileBeanDao)
        .where(DownloadFileBeanDao.Properties.FileGroup.eq(FileGroup.DOWNLOAD.name)).build().list()

    /**
     * Total size in bytes and number of files in a group's folder, sub-folders included.
     */
    fun getCount(group: FileGroup): Pair<Long, Int> {
        // walk visits sub-folders and hidden entries alike. Because getGroupPath creates a missing
        // folder, an empty group yields (0, 0).
        val files = File(getGroupPath(group)).walk().filter { it.isFile }.toList()
        return Pair(files.sumOf { it.length() }, files.size)
    }

    /**
     * 根据后缀获取文件组并返回文件目录
     */
    fun getFileGroupPathBySuffix(suffix: String): String {
        // toLowerCase uses the default locale. Groups are tried in the order written, so a suffix
        // listed in two groups goes to the first one. Anything unmatched lands in OTHER.
        val lowerCaseSuffix = suffix.toLowerCase()
        return when (lowerCaseSuffix) {
            in FileGroup.PICTURE.suffixs ->
                getGroupPath(FileGroup.PICTURE)
            in FileGroup.MEDIA.suffixs ->
                getGroupPath(FileGroup.MEDIA)
            in FileGroup.DOCUMENT.suffixs ->
                getGroupPath(FileGroup.DOCUMENT)
            in FileGroup.COMPRESSED.suffixs ->
                getGroupPath(FileGroup.COMPRESSED)
            in FileGroup.OTHER.suffixs ->
                getGroupPath(FileGroup.OTHER)
            else -> getGroupPath(FileGroup.OTHER)
        }
    }

    /**
     * 监测并返回某个目录下的所有文件夹
     */
    fun getchildDirs(path: String):MutableList<DownloadFileBean>{
        // Lists only the direct sub-folders, hidden ones included, as success-state beans that
        // carry a name and a path. A path that is not a folder gives an empty list. The sort uses
        // case-sensitive String order, so "B" comes before "a".
        val dir = File(path)
        val dirList = mutableListOf<DownloadFileBean>()
        if (!dir.isDirectory) return dirList
        dir.listFiles()?.forEach {
            val dbb = DownloadFileBean()
            if (it.isDirectory) {
                dbb.localPath = it.path
                dbb.downloadName = it.name
                dbb.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                dirList.add(dbb)
            }
        }
        if (dirList.size>1){
            dirList.sortBy { dbb -> dbb.downloadName }
        }
        return dirList
    }

    /**
     * 重命名文件
     */
    fun renameWithNovel(oldPath: String, newFilePath: String,onlyUpdatePath:Boolean = false) {
        // Acts only when exactly one novel row has oldPath; zero or duplicate matches leave the
        // table untouched.
        DBManager.daoSession!!.localNovelBeanDao.queryBuilder()
            .where(LocalNovelBeanDao.Properties.LocalPath.eq(oldPath)).list()
            .takeIf {
                it.size == 1
            }?.let {
                it[0]?.also {list->
                    if (!onlyUpdatePath){
                        // The new name is the file name up to the first ".txt", so the new file
                        // name must contain ".txt" when onlyUpdatePath is false. Example:
                        // "My.Book.txt" gives "My.Book".
                        val f = File(newFilePath).name
                        val i = f.indexOf(".txt")
                        val s = f.substring(0, i)
                        list.name = s
                    }
                    list.let {novel->
                        novel.localPath = newFilePath
                        DaoHelper.update(DBManager.daoSession!!.localNovelBeanDao,novel)
                    }
                }
            }
    }

    /**
     * Makes one non-overlapping pass: "a//b" becomes "a/b", but "a///b" becomes "a//b".
     */
    fun checkPathFormat(path: String) = if (path.contains("//")) path.replace("//", "/") else path //格式化路径

    fun deleteNovelOnModel(cover: String) {
    }

    /**
     * True when destPath already has a sub-folder with exactly this name on disk, or when a
     * download row points at it with or without a trailing slash. Example: "/d/" and "x" check the
     * rows for "/d/x" and "/d/x/".
     */
    fun queryFolder(folderName: String, destPath: String): Boolean {
        var dirFlag = false
        getchildDirs(destPath).forEach {
            if (it.downloadName==folderName){
                dirFlag = true
            }
        }
        val path = if (destPath.endsWith("/"))destPath + folderName else "$destPath/$folderName"
        val list =
            DaoHelper.queryBuilder(DBManager.daoSession!!.downloadFileBeanDao)
                .whereOr(
                    DownloadFileBeanDao.Properties.LocalPath.eq(path),
                    DownloadFileBeanDao.Properties.LocalPath.eq("$path/")
                ).list()

        return list.size > 0 || dirFlag
    }

    fun deleteFile(url: String, localpath: String, deleteDir: Boolean = false) {
        val session = DBManager.daoSession!!
        // Empty urls and the synthetic "zjzy" urls that getChildFiles gives to plain files are not
        // download urls, so those entries are found by local path instead.
        val findDownloadFileBeanByUrl =
        if (TextUtils.isEmpty(url)||url.startsWith("zjzy")) findDownloadFileBeanByLocalPath(localpath)
        else findDownloadFileBeanByUrl(url)
        // Row cleanup and the size-recount event happen only when a row is found; the disk
        // deletion below runs either way.
        findDownloadFileBeanByUrl?.let {
            val downloadFileBeanDao = session.downloadFileBeanDao
            DaoHelper.delete(downloadFileBeanDao,it)
            // m3u8 entries also have a segment folder under the MEDIA folder, named by
            // fileNameWithoutExtension of the local path, which is removed with the record.
            if (it.localPath.contains("m3u8")) {
                val path = getGroupPath(FileGroup.MEDIA) + it.localPath.fileNameWithoutExtension()
                File(path).takeIf { f -> f.exists() }?.let {
                    it.deleteAll()
                }
            }
            if (it.localPath.endsWith(".txt", true))
                deleteNovelOnModel(it.localPath)
            RxBus.post(FileManagerEvent(FileManagerEvent.ACTION_COUNT_TOTAL_SIZE))
        }
        //删除文件夹
        (if (deleteDir) File(localpath).parent else localpath)?.also {
            // With deleteDir, the whole parent folder of localpath is removed, not just the entry.
            // A missing target is skipped, a file is deleted directly and a folder is deleted
            // recursively.
            File(it).takeIf { f ->
                f.exists()
            }?.let { f ->
                if (f.isFile) {
                    f.delete()
                }
                else {
                    f.deleteAll()
                }
            }
        }
    }

    fun isBookmarkFile(context: Context, uri: Uri, callback: (Boolean) -> Unit) {
        // The callback runs on this worker thread, not the caller's thread, and finally makes sure
        // it runs, with false when opening or reading fails.
        Thread {
            var result = false
            try {
                // The descriptor is opened read-only and closed by use; the stream built on it is
                // closed inside getFirstLine.
                context.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                    val descriptor: FileDescriptor = pfd.fileDescriptor
                    val fileStream = FileInputStream(descriptor)
                    val firstLine = getFirstLine(fileStream)
                    // Only the first line is inspected, and a case-insensitive "bookmark" anywhere
                    // in it counts. Example: "<!DOCTYPE NETSCAPE-Bookmark-file-1>" gives true.
                    if (firstLine != null && firstLine.contains("bookmark", ignoreCase = true)) {
                        result = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                callback(result)
            }
        }.start()
    }

    fun isBookmarkFile(filePath: String, callback: (Boolean) -> Unit) {
        // Same check for a file path; a missing file makes FileInputStream throw, which reports
        // false.
        Thread {
            var result = false
            try {
                val fileStream =
                FileInputStream(File(filePath))
                val firstLine = getFirstLine(fileStream)
                if (firstLine != null && firstLine.contains("bookmark", ignoreCase = true)) {
                    result = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                callback(result)
            }
        }.start()
    }

    /**
     * Closes the reader, and with it the stream, on both paths. readLine gives null for an empty
     * stream, and the non-null declaration turns that into an exception. So an empty file, like
     * any read error, yields "" rather than null.
     */
    private fun getFirstLine(inputstream: FileInputStream): String? {
        var rd: BufferedReader? = null
        val firstline = try {
            rd = BufferedReader(
                InputStreamReader(inputstream)
            )
            val line: String = rd.readLine()
            line
        } catch (e: Throwable) {
            rd?.close()
            return ""
        }
        rd?.close()
        return firstline
    }

    fun generateDownloadFileBean(
        url: String,
        name: String?,
        thumbnail: String?,
        suffix: String,
        isVideo: Boolean
    ): DownloadFileBean {
        // The title is the given name or the url's file name, URL-decoded as UTF-8 when it
        // contains '%'. File(...).name then keeps only the last path segment, so "dir/a.txt"
        // becomes "a.txt".
        val title = File(name ?: url.getFileName().run {
            if (contains("%")) {
                return@run URLDecoder.decode(url.getFileName(), "UTF-8")
            }
            return@run url.getFileName()
        }).name
        // An existing row for the same url is returned as is, before any flag or row is touched,
        // so repeated calls do not create duplicate records.
        findDownloadFileBeanByUrl(url)?.let {
            return it
        }
        SettingsManager.isDownloadRefresh = true
        val session = DBManager.daoSession!!
        // The hash includes the current time, so two calls for the same url differ; it is used
        // only to make generated names unique.
        val fileHash = (System.currentTimeMillis().toString() + url.getFileName()).hashString(true)
        var path: String
        // Cases are tried in this order: a dotted title, an explicit suffix, an extension in the
        // url, the video flag, and finally a fallback in OTHER named by the hash plus the current
        // milliseconds.
        when {
            title.isNotEmpty() && title.contains(".") -> {
                // A title keeps its own name when no suffix is given or when it contains the suffix
                // text (a substring test, not an end-of-name test).
                if (suffix.isEmpty() || title.contains(suffix)) {
                    path = getFileGroupPathBySuffix(title.getStrSuffix()) + title
                } else {
                    // Otherwise the suffix is appended after the full title, still filed by the
                    // title's own suffix. Example: title "page.php" with suffix "html" becomes
                    // "page.php.html".
                    path =
                        getFileGroupPathBySuffix(title.getStrSuffix()) + title + "." + suffix
                }
            }
            suffix.isNotEmpty() -> {
                path = getFileGroupPathBySuffix(suffix) + title + "." + suffix
                // The existence check uses the path without spaces, matching the stored localPath.
                // On a clash the hash is added, and its leading space is stripped later, giving
                // "title_hash.suffix".
                File(path.replace(" ", "")).takeIf {
                    it.exists()
                }?.let {
                    path = getFileGroupPathBySuffix(suffix) + title + " _$fileHash." + suffix
                }
            }
            url.getFileName().extensionFromFilePath().isNotEmpty() -> {
                // This case files into the download root, not into a group folder.
                path = getDownloadFileDir() + fileHash + "." + url.getFileName()
                    .extensionFromFilePath()
            }
            isVideo -> {
                path = getGroupPath(FileGroup.MEDIA) + fileHash + "." + "mp4"
            }
            else -> {
                path = getGroupPath(FileGroup.OTHER) + fileHash + "." + System.currentTimeMillis()
            }
        }
        val downloadFileBeanDao = session.downloadFileBeanDao
        val list = DaoHelper.queryBuilder(downloadFileBeanDao)
            .where(DownloadFileBeanDao.Properties.DownloadName.eq(title)).list()
        var downloadName = title
        // Any row with the same downloadName forces a new name, with the current milliseconds
        // inserted before the last dot, and path then replaces every occurrence of the title.
        // Example: at 123 ms, "a.pdf" becomes "a123.pdf" and "readme" becomes "readme123".
        if (list?.firstOrNull() != null) {
            val subStart = title.lastIndexOf(".")
            downloadName = if (title.contains(".")) title.substring(0, subStart) + System.currentTimeMillis() + title.substring(
                title.lastIndexOf("."),
                title.length
            ) else
                title + System.currentTimeMillis()
            path = path.replace(title, downloadName)
        }
        DaoHelper.insert(session.downloadFileBeanDao,DownloadFileBean().also {
            it.url = url
            it.thumbnail = thumbnail
            it.downloadName = downloadName
            // Spaces are removed from the stored path only; downloadName keeps them.
            it.localPath = path.replace(" ","")
            it.state = DownloadFileBeanState.WAITTODOWNLOAD.ordinal
            it.createDateTimeStamp = System.nanoTime()
            it.createTime = System.currentTimeMillis().toString()
            it.isSee = 1
        })
        // Re-reads the row by url so the returned bean carries the id assigned on insert.
        return findDownloadFileBeanByUrl(url)!!
    }

    fun findDownloadFileBeanByUrl(url: String): DownloadFileBean? {
        // Returns null when the database session is absent or no row matches; with several
        // matches, the first in query order is returned.
        val session = DBManager.daoSession ?: return null
        val downloadFileBeanDao = session.downloadFileBeanDao ?: return null
        val list =
            DaoHelper.queryBuilder(downloadFileBeanDao).where(DownloadFileBeanDao.Properties.Url.eq(url))
                .list()
        return if (list.isNotEmpty()) list.get(0) else null
    }

    fun findDownloadFileBeanByLocalPath(localpath: String): DownloadFileBean? {
        val session = DBManager.daoSession ?: return null
        val downloadFileBeanDao = session.downloadFileBeanDao ?: return null
        // Matching is exact string equality, so "/d/a" and "/d/a/" count as different paths.
        val list =
            DaoHelper.queryBuilder(downloadFileBeanDao)?.where(DownloadFileBeanDao.Properties.LocalPath.eq(localpath))
                ?.list()
        return if (list != null && list.isNotEmpty()) list.get(0) else null
    }

    fun deleteFileOrMove2Trash(data: DownloadFileBean, move2Trash: Boolean) {
        // The download row is removed before the file is checked, so an entry whose file is
        // already gone ends up with no row and no trash record.
        if (move2Trash) {
            val trashPath = getGroupPath(FileGroup.TRASH)
            val file = File(data.localPath)
            val session = DBManager.daoSession
            val downloadFileBeanDao = session?.downloadFileBeanDao
            val downloadFileBean =
            downloadFileBeanDao?.load(data.id)
            // The row is found by id first. Failing that, it is found by a real url, or by path
            // only when the url is empty or synthetic. The path lookup is reached only in that
            // case because the let block yields Unit, so run executes only when takeIf gives null.
            // A real url that matches no row does not fall back to the path.
            when(val id = downloadFileBean?.id){
                null->{
                    var fileBean: DownloadFileBean? = null
                    data.url.takeIf {
                        !TextUtils.isEmpty(it) && !it.startsWith("zjzy")
                    }?.let {
                        fileBean = findDownloadFileBeanByUrl(it)
                    } ?: run {
                        fileBean = findDownloadFileBeanByLocalPath(data.localPath)
                    }
                    fileBean?.also {
                        downloadFileBeanDao?.deleteByKey(it.id)
                    }
                }
                else->{
                    downloadFileBeanDao?.deleteByKey(id)
                }
            }
            if (!file.exists())
                return
            val dfb = DeleteFileBean().also {
                // The trash name is the plain file name, and the record id is the hash of that
                // full trash path.
                it.recyclePath = trashPath + file.name
                it.id = it.recyclePath.hashString(true)
            }
            val deleteFileBeanDao = session?.deleteFileBeanDao
            val deleteFileBean =
                deleteFileBeanDao?.load(dfb.id)
            // A clash with an existing record or trash file triggers a rename with an HH:mm:ss
            // suffix, formatted from a moment one day back. The text before the first dot and
            // after the last dot is kept, so "a.tar.gz" becomes "a12:30:05.gz".
            if (deleteFileBean != null || File(dfb.recyclePath).exists()) {
                val s = SimpleDateFormat("HH:mm:ss").format(
                    java.util.Calendar.getInstance().apply {
                        add(Calendar.DAY_OF_MONTH, -1)
                    }.time
                ) as String
                val s3 = if (file.name.contains("."))
                    file.name.substringBefore(".") + s + "." + file.name.substringAfterLast(".")
                else
                    file.name + s
                file.renameTo(File(trashPath + s3))
                // The id and recyclePath are recomputed from the renamed trash path.
                dfb.id = (trashPath + s3).hashString(true)
                dfb.recyclePath = trashPath + s3
            } else {
                // moveToDirectory with true creates the trash folder if needed and keeps the file
                // name.
                FileUtils.moveToDirectory(file, File(trashPath),true)
            }
            // file still refers to the original location, so its parent is the folder the entry
            // came from.
            dfb.originalPath = file.parent
            if (deleteFileBeanDao != null) DaoHelper.insert(deleteFileBeanDao,dfb)
        } else {
            // Without trash, the row and the file are removed by deleteFile.
            deleteFile(data.url, data.localPath)
        }
    }

    /**
     * 递归检查文件是否可读写，不可读写时抛出SecurityException
     */
    private fun fileCanUse(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach {
                fileCanUse(it)
            }
        } else if (!file.canWrite() || !file.canRead()) {
            logTagged("filemanager", "文件不能读写-->" + file.name)
            throw SecurityException()
        }
    }

    /**
     * Lists the direct, non-hidden entries. Folders get lastModified as both time fields and a
     * recursive size. Files get a synthetic "zjzy" url, which deleteFile and
     * deleteFileOrMove2Trash use to look them up by path, plus a nanoTime stamp.
     */
    fun getChildFiles(folder: File) = mutableListOf<DownloadFileBean>().also { dbbList ->
        if (folder.isDirectory) {
            folder.listFiles()
                ?.filter { f ->
                    !f.isHidden
                }?.forEach {
                    val dbb = DownloadFileBean()
                    if (it.isDirectory) {
                        dbb.downloadName = it.name
                        dbb.localPath = it.path
                        dbb.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                        dbb.createTime = it.lastModified().toString()
                        dbb.createDateTimeStamp = it.lastModified()
                        dbb.totalSize = getDirLenth(it)
                    } else {
                        dbb.url = "zjzy" + System.currentTimeMillis().toString()
                        dbb.downloadName = it.name
                        dbb.localPath = folder.absolutePath + "/" + it.name
                        dbb.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                        dbb.createTime = it.lastModified().toString()
                        dbb.createDateTimeStamp = System.nanoTime()
                        dbb.totalSize = it.length()
                    }
                    dbbList.add(dbb)
                }
        }
        if (dbbList.size > 1) {
            // createTime is millisecond text, so the sort is lexicographic; it matches
            // chronological order while the numbers have equal digit counts. reverse then puts the
            // newest entries first.
            dbbList.sortBy { dbb -> dbb.createTime }
        }
        dbbList.reverse()
    }

    /**
     * Sums file lengths recursively. listFiles gives null for a plain file or an unreadable
     * folder, and the resulting exception is caught. So such input counts as 0, and a failure
     * partway through keeps the partial sum.
     */
    fun getDirLenth(file: File): Long {
        var size: Long = 0
        try {
            val flist = file.listFiles()
            for (i in flist.indices) {
                size = if (flist[i].isDirectory) {
                    size + getDirLenth(flist[i])
                } else {
                    size + flist[i].length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    /**
     * Flattens the whole non-hidden tree into one list of files and folders sorted by name, so
     * entries from different folders interleave by name.
     */
    fun getAllChildFiles(folder: File) = mutableListOf<DownloadFileBean>().also { dbbList ->
        getChildFiles(folder, dbbList)
        if (dbbList.size > 1) {
            dbbList.sortBy { dbb -> dbb.downloadName }
        }
    }

    /**
     * 递归收集目录下所有未隐藏的文件和文件夹
     */
    private fun getChildFiles(file: File, fileList: MutableList<DownloadFileBean>) {
        if (!file.isDirectory) {
            return
        }
        file.listFiles()
            ?.filter { f ->
                !f.isHidden
            }?.forEach {
                val dbb = DownloadFileBean()
                if (it.isDirectory) {
                    dbb.downloadName = it.name
                    dbb.localPath = it.path
                    dbb.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                    dbb.createTime = it.lastModified().toString()
                    dbb.createDateTimeStamp = System.nanoTime()
                    dbb.totalSize = getDirLenth(it)
                    // Children are added before their folder's entry. Hidden folders are neither
                    // listed nor entered. Each folder's size is measured again by getDirLenth at
                    // every level, so deep trees are walked repeatedly.
                    getChildFiles(it, fileList)
                } else {
                    dbb.url = "zjzy" + System.currentTimeMillis().toString()
                    dbb.downloadName = it.name
                    dbb.localPath = file.absolutePath + "/" + it.name
                    dbb.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                    dbb.createTime = it.lastModified().toString()
                    dbb.createDateTimeStamp = System.nanoTime()
                    dbb.totalSize = it.length()
                }
                fileList.add(dbb)
            }
    }

    fun moveFilesOrDirs(newPath: String, list: List<DownloadFileBean>) {
        // A missing source throws a plain Exception and stops the loop; items moved before it stay
        // moved.
        for (it in list) {
            File(it.localPath).also {f->
                if (!f.exists()) throw Exception()
                // A cache.m3u8 file takes its parent folder name as a prefix, keeping several such
                // playlists apart. Example: ".../abc/cache.m3u8" moves to newPath +
                // "/abccache.m3u8".
                val path = if (File(it.localPath).name == "cache.m3u8") {
                    newPath + "/" + f.parentFile.name+f.name
                } else {
                    newPath + "/" + f.name
                }
                if (f.isDirectory) {
                    FileUtils.moveDirectory(File(it.localPath), File(newPath + "/" + f.name))
                } else {
                    // An existing file at the destination is deleted first, so a file move
                    // overwrites it; folders are moved by moveDirectory without this step.
                    if (File(path).exists()) {
                        File(path).delete()
                    }
                    FileUtils.moveFile(File(it.localPath), File(path))
                }
            }
        }
    }
}
