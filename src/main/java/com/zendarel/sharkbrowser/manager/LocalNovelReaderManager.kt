/*
 * Connects the app to a novel reader that is loaded by reflection. jumpLocalNovelReader looks up
 * the reader's launcher class and starts it with the book's name and path. It then registers a
 * listener object whose callbacks write settings, the theme and shelf records back into the app.
 * The name and path of the last launch are kept in two fields so that callbacks can fall back to
 * them when the reader reports a closed window. addBookSelf and deleteNovel keep the reader's book
 * repository, the local novel table and the reader's shelf flag in step, and every reflective call
 * is static, invoked with a null receiver.
 */
package com.zendarel.sharkbrowser.manager

import android.content.Context
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.BookShelfData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.bean.LocalNovelBean
import com.zendarel.sharkbrowser.event.IndexEvent
import com.zendarel.sharkbrowser.event.NovelWindowEvent
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.widget.FloatingWindow
import com.calsavik.base.GAManager
import com.calsavik.base.util.Md5Utils
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import com.calsavik.library.novelreader.ReaderDatabaseManger
import com.calsavik.library.novelreader.model.bean.CollBookBean
import com.calsavik.library.novelreader.model.local.BookRepository
import java.io.File

object LocalNovelReaderManager {

    /**
     * Name and path of the book most recently launched. Both are set only after both reflective
     * calls in jumpLocalNovelReader succeed, and both stay empty until then.
     */
    private var bookName = ""
    private var localPath = ""

    const val NOVEL_READER_LAUNCHER_CLASS = "com.zendarel.sharkbrowser.novelreader.ReaderLauncher"//外部小说阅读器入口类
    const val NOVEL_READER_CONTROL_CLASS = "com.zendarel.sharkbrowser.novelreader.ReaderLauncher"
    const val NOVEL_READER_PKG = "com.zendarel.sharkbrowser.novelreader"//外部小说阅读器包名

    /**
     * Callbacks handed to the reader through setOnCtlClick, so the reader side invokes each of
     * them.
     */
    private val readerCtrolListner = object : NoverReaderListener{
        override fun onNightModeClick(openNight: Boolean) {
            GAManager.Builder().setCategory("夜间模式").setAction("本地小说").submit()
            // 涉及到阅读器夜间模式切换
            SettingsManager.setNightMode(openNight)
            // The theme value is read back from BrowserHelper after saving. The 2 (night) or 1
            // (day) sent to the theme and to IndexEvent therefore follows what isNightMode
            // reports, not openNight directly.
            val nightState = if(BrowserHelper.isNightMode()){
                2
            }else{
                1
            }
            BrowserHelper.applyThemeMode(nightState, SharkApp.instance)
            RxBus.post(IndexEvent(nightState))
        }

        override fun onQuit(isBack: Boolean, jsonArr: String?) {
            // A back exit stores the reader's JSON as the last novel info, and any other exit
            // replaces it with a fixed placeholder string.
            if (isBack) {
                SettingsManager.setLastNovelInfo(jsonArr!!)
            } else {
                SettingsManager.setLastNovelInfo("无")
            }
        }

        override fun onBookShelfClick(collBook: CollBookBean, open: Boolean) {
            val daoSession = DBManager.daoSession
            // A title containing ".txt" is cut at its first dot, so "story.txt" becomes "story".
            val name = if (collBook.title.contains(".txt")) {
                collBook.title.substring(0, collBook.title.indexOf("."))
            } else {
                collBook.title
            }
            val localNovelBean = LocalNovelBean()
            // When open is false, the cached path and name from the last launch are stored instead
            // of the bean's cover and trimmed title.
            localNovelBean.localPath = if (open) collBook.cover else localPath
            localNovelBean.name = if (!open) bookName else name
            DaoHelper.insert(daoSession!!.localNovelBeanDao, localNovelBean)
        }

        override fun onWindowClick(open: Boolean, firstChar: String, path: String) {
            // Same fallback as onBookShelfClick: a closed window reports the cached book, and this
            // event's first argument is always false.
            var nowBookName = if (!open) bookName else firstChar
            var nowLocalPath = if (!open) localPath else path
            RxBus.post(NovelWindowEvent(false, nowLocalPath, nowBookName, open, null))
        }

        override fun SynchronousBrightness(brightness: Float) {
            SettingsManager.setNovelBrightness(brightness.toString())
        }

        override fun saveLastBookPath(lastBookPath: String?) {
            SettingsManager.setLastBookPath(lastBookPath?:"")
        }

    }

    fun jumpLocalNovelReader(context: Context, data: DownloadFileBean, isFromBookSelf:Boolean = false,isByFtBtn:Boolean = false){
        // Does nothing unless the reader plugin is enabled.
        if(!PluginHelp.pluginIsEnable(PluginEnum.READER.model)){
            return
        }

        val name: String = if(data.downloadName.contains(".txt")) {
            data.downloadName.substring(0, data.downloadName.indexOf("."))
        }else{
            data.downloadName
        }
        // && binds tighter than ||, so a floating-button launch always counts as window-open.
        // Otherwise the floating window must both exist and be visible.
        val isWindowOpen = isByFtBtn || FloatingWindow.isCreate() && FloatingWindow.getInstance().isVisble()

        val classLoader = context.classLoader
        try {
            val clsTmpCommont =
                classLoader.loadClass(NOVEL_READER_LAUNCHER_CLASS)
            if (clsTmpCommont != null) {
                val methodList =
                    clsTmpCommont.getMethod("launchNovelReader", Context::class.java, String::class.java,String::class.java,Boolean::class.java,Boolean::class.java,Boolean::class.java)
                if (methodList != null) {
                    methodList.invoke(null, context, name, data.localPath,isWindowOpen,BrowserHelper.isNightMode(),isFromBookSelf)
                }
            }

            // The listener is registered after the launch, so if the launch throws, neither
            // registration nor caching happens.
            if (clsTmpCommont != null) {
                val methodList =
                    clsTmpCommont.getMethod("setOnCtlClick", NoverReaderListener::class.java)
                if (methodList != null) {
                    methodList.invoke(null, readerCtrolListner)
                }
            }
            bookName = name
            localPath = data.localPath
        } catch (e: Exception) {
            logTagged("jumpLocalNovelReader", "error${e.message}")
        }
    }

    fun deleteNovel(data: BookShelfData){
        // Nothing is deleted when the repository has no book at this path.
        val bookQueryCollBook = BookRepository.getInstance().getCollBookByPath(data.localPath)
        if(bookQueryCollBook != null) {
            BookRepository.getInstance().deleteCollBook(bookQueryCollBook)
            // Clears the shelf flag in the reader, passing the book's author field as the key.
            setNovelBookSelfState(bookQueryCollBook)
            val mFile = File(data.localPath)
            // Book content and read record are both keyed by Md5Utils.md5Hex16 of the file's
            // absolute path.
            BookRepository.getInstance().deleteBook(Md5Utils.md5Hex16(mFile.absolutePath))
            BookRepository.getInstance().deleteBookRecord(Md5Utils.md5Hex16(mFile.absolutePath))
        }
    }

    fun addBookSelf(data:DownloadFileBean) {
        val localPath = data.localPath
        val localNoverName = data.downloadName
        // Returns silently when either the name or the path is null.
        if(localNoverName != null && localPath != null) {
            val file = File(localPath)
            val collBook = ReaderDatabaseManger.convertCollBook(file, localNoverName)
            // Records the book in the local novel table with open set to true, so the bean's cover
            // and title are used rather than the cached launch values.
            readerCtrolListner.onBookShelfClick(collBook, true)
            setNovelBookSelfState(collBook, true)
            BookRepository.getInstance().saveCollBook(collBook)
        }
    }

    private fun setNovelBookSelfState(collBookBeans:CollBookBean){
        setNovelBookSelfState(collBookBeans, false)
    }

    /**
     * There is no try/catch here, so a missing class or method propagates up to addBookSelf or
     * deleteNovel.
     */
    private fun setNovelBookSelfState(collBookBeans:CollBookBean, inShelf: Boolean){
        val classLoader = SharkApp.instance.classLoader
        val readerLauncherClass =
            classLoader.loadClass(NOVEL_READER_LAUNCHER_CLASS)
        if (readerLauncherClass != null) {
            val methodList =
                readerLauncherClass.getMethod("setNovelBookSelfState", String::class.java,Boolean::class.java)
            if (methodList != null) {
                methodList.invoke(null, collBookBeans.author,inShelf)
            }
        }
    }

}
