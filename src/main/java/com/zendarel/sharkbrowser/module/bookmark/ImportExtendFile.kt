/*
 * Imports bookmarks from an HTML export, where each entry is a dt element, a folder carries an h3
 * title and a nested dl, and a bookmark is an a tag; it also installs JavaScript extensions from a
 * File, Uri or URL. The public showImportBookmarkPanel overloads first show a bottom confirm
 * dialog. A confirmed import opens a loading dialog, parses on the IO dispatcher, and walks the dt
 * tree, writing folders and bookmarks through DaoHelper. The result is then reported on Main
 * through that dialog. Each launch carries an exception handler element that turns anything thrown
 * into a failure report on the same dialog or popup.
 */
package com.zendarel.sharkbrowser.module.bookmark

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookmarkAndWebHistoryActivity
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.JsExtend
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.getMimeType
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.JsManager
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import com.calsavik.ext.logVerbose
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.zendarel.sharkbrowser.db.DaoHelper
import org.jetbrains.anko.runOnUiThread
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * The scope comes from MainScope(), so every launch here is a child of one supervisor job and
 * starts on Main unless a dispatcher is added; one failing import does not cancel the others.
 */
object ImportExtendFile : CoroutineScope by MainScope() {

    // 分享书签文件
    private fun shareBookmarkFile(context: Context, file: File) {
        try {
            // ACTION_SEND with FLAG_ACTIVITY_NEW_TASK, since the context need not be an Activity;
            // the MIME type comes from the file's getMimeType extension.
            Intent("android.intent.action.SEND").let {
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                it.type = file.getMimeType()
                val fileURI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
                } else Uri.fromFile(file)
                it.putExtra(Intent.EXTRA_STREAM, fileURI)
                context.startActivity(Intent.createChooser(it, "分享书签"))
            }
        } catch (e: Exception) {
            // Any failure is only printed; the user gets no message.
            e.printStackTrace()
        }
    }

    // 根据html文件格式uri导入书签
    private fun importBookmarkByHtmlUri(context: Context, uri: Uri) {
        // The dialog exists before the launch, so both the error handler and the normal result
        // have a dialog to report into.
        val loading = showImportLoading(context)
        // Passing the CoroutineExceptionHandler companion as key registers the element under the
        // standard handler key. An exception in the IO block, such as a null descriptor or a read
        // or parse error, then reaches UriImportErrorHandler and shows failure instead of
        // crashing.
        launch(UriImportErrorHandler(CoroutineExceptionHandler, loading) + Dispatchers.IO) {
            // !! turns a null descriptor into an exception for the handler above.
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")!!
            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            val inputStream = FileInputStream(fileDescriptor)
            // Both use blocks close the stream and the descriptor even when parsing throws; the
            // URI string serves as base URI for relative links.
            val jsoupDocument = parcelFileDescriptor.use {
                inputStream.use { Jsoup.parse(it, "utf-8", uri.toString()) }
            }
            // The result is false only for a null document or one without dt; an exception while
            // writing rows skips this line and goes to the handler.
            val result = parseBookmarkHtml(jsoupDocument)
            // onImportFinish posts to the UI thread itself as well, so the handlers may call it
            // from IO threads.
            withContext(Dispatchers.Main) {
                loading.onImportFinish(result)
            }
        }
    }

    // 根据html文件导入书签
    private fun importBookmarkByHtmlFile(context: Context, file: File) {
        val loading = showImportLoading(context)
        // Same flow as the URI import, but Jsoup reads the file directly and failures go to
        // FileImportErrorHandler.
        launch(FileImportErrorHandler(CoroutineExceptionHandler, loading) + Dispatchers.IO) {
            val jsoupDocument = Jsoup.parse(file, "utf-8")
            val result = parseBookmarkHtml(jsoupDocument)
            withContext(Dispatchers.Main) {
                loading.onImportFinish(result)
            }
        }
    }

    /**
     * Returns true as soon as any dt exists; entries skipped or failing inside the walk do not
     * change the result.
     */
    private fun parseBookmarkHtml(document: Document?): Boolean {
        if (document == null) {
            logVerbose("解析失败1")
            return false
        }
        // select("dt") returns every dt at any depth in document order, so nested entries appear
        // here as well as under their folders.
        val newDtTagList = document.select("dt")
        if (newDtTagList == null || newDtTagList.size == 0) {
            logVerbose("解析失败2")
            return false
        }
        // A lone dt cannot be nested in another, so it goes straight to the root.
        if (newDtTagList.size == 1) {
            parseDtTagInfo(newDtTagList[0], null)
            return true
        }
        // Walked from last to first. Example: dt A (a folder holding dt B and dt C) followed by dt
        // D selects [A, B, C, D]. D is parsed into the root, and C and B are skipped because A is
        // their ancestor. A is then parsed as a folder and handles C and B itself.
        for (i in newDtTagList.size - 1 downTo 0) {
            val dtTag = newDtTagList[i] ?: continue
            // The top-level entries go to the root, the first one too; each folder takes its own
            // entries.
            if (dtTag.parents().any { it.tagName() == "dt" }) continue
            parseDtTagInfo(dtTag, null)
        }
        return true
    }

    // 导入书签失败
    private fun onParseError(context: Context) {
        // Toasts are posted to the UI thread, so these helpers can be called from a worker.
        context.runOnUiThread { context.showToast("导入书签失败") }
    }

    // 导入书签成功
    private fun onImportSuccess(context: Context) {
        context.runOnUiThread { context.showToast("导入书签成功") }
    }

    // 导入书签加载窗
    private fun showImportLoading(context: Context): ImportBookmarkLoading =
        ImportBookmarkLoading(context).also { it.show() }

    // 导入书签加载对话框
    class ImportBookmarkLoading(context: Context) :
        Dialog(context, R.style.commonDialog) {

        /**
         * The dialog sits at the bottom at full screen width; onImportFinish later makes the
         * importBookmarkLoadingOpera row visible.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_import_bookmark_loading)
            window?.setGravity(Gravity.BOTTOM)
            window?.attributes?.width = context.screenWidth()
            // Opens BookmarkAndWebHistoryActivity from SharkApp.currentActivity(). An Activity
            // uses startActivityForResult with REQ_BOOKMARK_HISTORY, and any other context needs
            // FLAG_ACTIVITY_NEW_TASK and startActivity. With no current activity the button only
            // dismisses.
            findViewById<TextView>(R.id.importBookmarkLoadingToBookmarkPage)
                .setOnClickListener {
                    dismiss()
                    if (SharkApp.currentActivity() is FileManagerActivity) {
                        val activity = SharkApp.currentActivity()
                        if (activity != null) {
                            val intent = Intent(activity, BookmarkAndWebHistoryActivity::class.java)
                            if (activity !is Activity) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            if (activity is Activity) {
                                activity.startActivityForResult(intent, BrowserActivity.REQ_BOOKMARK_HISTORY)
                            } else {
                                activity.startActivity(intent)
                            }
                        }
                    } else {
                        val activity = SharkApp.currentActivity()
                        if (activity != null) {
                            val intent = Intent(activity, BookmarkAndWebHistoryActivity::class.java)
                            if (activity !is Activity) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            if (activity is Activity) {
                                activity.startActivityForResult(intent, BrowserActivity.REQ_BOOKMARK_HISTORY)
                            } else {
                                activity.startActivity(intent)
                            }
                        }
                    }
                }
            findViewById<TextView>(R.id.importBookmarkLoadingConfirm)
                .setOnClickListener { dismiss() }
        }

        /**
         * Posts to the UI thread because the error handlers call it from the thread the coroutine
         * failed on; it only sets views, so a second call just rewrites the result text.
         */
        fun onImportFinish(isSuccess: Boolean) {
            context.runOnUiThread {
                findViewById<LinearLayout>(R.id.importBookmarkLoadingOpera)
                    .visibility = View.VISIBLE
                val importResult = if (isSuccess) "导入书签成功" else "导入书签失败"
                findViewById<TextView>(R.id.importBookmarkResult).text = importResult
            }
        }
    }

    // DT标签文件数据交给下一步解析
    private fun parseDtTagInfo(dtTag: Element, bookmarkFolder: BookmarkBean?) {
        // A folder is an H3 title followed by the list of its own entries.
        val newDtTagList = dtTag.select("> dl > dt")
        // 处理文件夹下的文件
        if (dtTag.selectFirst("> h3") != null) {
            // The h3 check guarantees at least one child; the first child's own text, excluding
            // nested tags, becomes the folder name, or "" when there is none.
            val folderName = dtTag.children()[0]?.ownText() ?: ""
            // Only direct dl > dt children are listed, so deeper entries are reached through
            // recursion, each under its own folder.
            val folderBean = newDtTagList
            var parentFolderBean: BookmarkBean? = null
            // 文件夹入库失败时，其下书签放入根目录
            try {
                // generateBookmarkFolder throws when there is no DAO session, and it may return an
                // existing folder instead of a new one.
                parentFolderBean = generateBookmarkFolder(folderName, bookmarkFolder)
            } catch (e: Exception) {
            }
            // Children are visited last to first, the same order parseBookmarkHtml uses.
            for (i in folderBean.size - 1 downTo 0) {
                val bookmarkTagFolder = folderBean[i] ?: continue
                parseDtTagInfo(bookmarkTagFolder, parentFolderBean)
            }
        }
        // 末端文件进行真正的解析和入库工作
        else {
            // Removing the dt detaches it from the document, but the element and its a tags stay
            // readable below.
            dtTag.remove()
            // Elements.attr gives the href of the first a tag that has one, and text() joins the
            // text of all a tags found; an empty href drops the entry.
            val aTag = dtTag.select("a") ?: return
            val herf = aTag.attr("href").takeIf { it.isNotEmpty() } ?: return
            val titleName = aTag.text() ?: ""
            generateBookmark(
                bookmarkFolder,
                herf,
                titleName
            )
        }
    }

    // 书签文件夹入库
    private fun generateBookmarkFolder(
        folderName: String,
        bookmarkFolder: BookmarkBean?
    ): BookmarkBean {
        val sharkBook = BookmarkBean()
        // Without a DAO session this throws, and parseDtTagInfo catches it.
        val userWebIdBean =
            DBManager.daoSession?.bookmarkBeanDao ?: throw Exception()
        sharkBook.title = folderName
        sharkBook.url = ""
        // The title is joined with the time in tenths of a second before hashing. For example,
        // "News" at 123456789 ms gives "News1234567", so two same-titled folders created in the
        // same tenth get the same ID.
        sharkBook.userWebID =
            (sharkBook.title + System.currentTimeMillis() / 100).hashString(false)
        // Folders store saveDate as whole seconds in a string, e.g. "123456" for 123456789 ms,
        // unlike the formatted date on bookmarks.
        sharkBook.saveDate = (System.currentTimeMillis() / 1000).toString()
        sharkBook.action = "add"
        // Root folders get an empty folderID, which is what the lookup below compares against.
        sharkBook.folderID = bookmarkFolder?.userWebID ?: ""
        sharkBook.isFolder = true
        // A folder of that name already at that place takes the entries again.
        DaoHelper.queryBuilder(userWebIdBean).where(BookmarkBeanDao.Properties.Title.eq(folderName),
            BookmarkBeanDao.Properties.IsFolder.eq(true), BookmarkBeanDao.Properties.Action.notEq("del")).list()
            .firstOrNull { it.folderID.orEmpty() == sharkBook.folderID }?.let { return it }
        // Reached only when no live folder with that title exists at that place; rows with action
        // "del" are ignored, so a new row is written.
        DaoHelper.insertOrReplace(userWebIdBean, sharkBook)
        return sharkBook
    }

    // 书签入库
    private fun generateBookmark(folder: BookmarkBean?, herf: String, title: String) {
        // With no DAO session the bookmark is silently skipped.
        val bookmarkDao =
            DBManager.daoSession?.bookmarkBeanDao ?: return
        // Looks up live rows with the same URL anywhere in the tree.
        val existBookList =
            DaoHelper.queryBuilder(
                bookmarkDao
            )
                .where(
                    BookmarkBeanDao.Properties.Url.eq(herf),
                    BookmarkBeanDao.Properties.Action.notEq("del")
                )
                .list()
        // Two or more matches skip the entry, and so does one match already in the target folder
        // (null and empty folder IDs both count as root). One match in another folder, or none,
        // lets a copy be inserted here.
        if (existBookList.size > 0) {
            if (existBookList.size != 1) {
                return
            } else if (existBookList[0].folderID.orEmpty() == folder?.userWebID.orEmpty()) {
                return
            }
        }
        val sharkBook = BookmarkBean()
        // The id is set from System.nanoTime() before insert.
        sharkBook.id = System.nanoTime()
        // Unlike folders, the userWebID hashes only the title, with the flag true.
        sharkBook.userWebID = title.hashString(true)
        sharkBook.title = title
        sharkBook.url = (herf)
        // The pattern SSSS pads milliseconds to four digits, e.g. 7 ms gives ".0007".
        val saveTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
        sharkBook.action = "add"
        sharkBook.saveDate = saveTime
        sharkBook.classDate = "666666666"
        sharkBook.folderID = folder?.userWebID ?: ""
        sharkBook.isFolder = false
        // If insert throws, the same bean is written with insertOrReplace; a failure there
        // propagates to the import's error handler.
        try {
            DaoHelper.insert(bookmarkDao, sharkBook)
        } catch (e: Exception) {
            sharkBook.saveDate = saveTime
            DaoHelper.insertOrReplace(bookmarkDao, sharkBook)
        }
    }

    // 安装JS插件，来源可以是文件、Uri或URL
    fun <T> importJsExtend(jsResource: T, activity: Activity) {
        // The popup is anchored to the activity's content view and shown before the work starts.
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        val loadingWindow =
            LoadingPopupWindow.Builder().setLoadingText("插件安装中...").setSuccessText("插件安装成功").setFailText("插件安装失败").show(activity, rootView)
        // JsExtendErrorHandler shows the failure view for anything thrown in the block, including
        // a null descriptor from openFileDescriptor.
        launch(JsExtendErrorHandler(CoroutineExceptionHandler, loadingWindow) + Dispatchers.IO) {
            var jsContent: String = ""
            var jsFileName = ""
            // jsResource is checked by runtime type; any type other than File, Uri or URL leaves
            // the name empty and ends in the failure popup.
            when (jsResource) {
                is File -> {
                    jsFileName = jsResource.name
                    jsContent = jsResource.readText(charset = Charset.forName("utf-8"))
                }
                is Uri -> {
                    val parcelFileDescriptor =
                        activity.contentResolver.openFileDescriptor(jsResource, "r")!!
                    val fileDescriptor = parcelFileDescriptor.fileDescriptor
                    val inputStream = FileInputStream(fileDescriptor)
                    parcelFileDescriptor.use {
                        inputStream.use {
                            // The URI's last path segment becomes the extension name.
                            jsFileName = jsResource.lastPathSegment ?: return@launch
                            jsContent = inputStream.reader(charset = Charset.forName("utf-8")).readText()
                        }
                    }
                }
                is URL -> {
                    // The response body is read whole as text, and a missing or empty body leaves
                    // jsContent empty; the name comes from the URL-decoded address through
                    // getFileName.
                    val response = AppApi.getRequestInfo(jsResource.toString())
                    jsContent = response.body()?.byteStream()?.bufferedReader()?.readText()
                        ?.takeIf { it.isNotEmpty() }
                        ?: ""
                    jsFileName = URLDecoder.decode(jsResource.toString()).getFileName()
                }
                else -> jsFileName = ""
            }
            // A name and content are both required; if either is empty, the failure view shows for
            // 1.5 s and the popup is then dismissed.
            if (jsContent.isEmpty() || jsFileName.isEmpty()) {
                withContext(Dispatchers.Main) {
                    loadingWindow.showSavePopupWindow(R.id.save_fail)
                    delay(1500)
                    loadingWindow.dismissSavePopupWindow()
                }
            } else {
                // The JsExtend is built from the name and content with the fixed remaining
                // arguments, and it is handed to JsManager before the success view appears.
                val jsExtend = JsExtend(jsFileName, jsContent, "*", true, true)
                JsManager.updateJsExtendList(true, jsExtend)
                withContext(Dispatchers.Main) {
                    loadingWindow.showSavePopupWindow(R.id.save_success)
                    delay(1500)
                    loadingWindow.dismissSavePopupWindow()
                }
            }
        }
    }

    // 显示前置操作页
    private fun showImportBookmarkPanelDialog(
        context: Context,
        bookmarkFileName: String,
        onlyImport: Boolean,
        callBack: (Boolean) -> Unit
    ) {
        // The dialog is built and shown on the UI thread, so callers may be on any thread.
        context.runOnUiThread {
            val dialog = Dialog(context, R.style.commonDialog).also {
                it.setContentView(R.layout.dialog_import_bookmark)
                it.window?.setGravity(Gravity.BOTTOM)
                it.window?.attributes?.width = context.screenWidth()
                val bookmarkFileNameView =
                    it.findViewById<TextView>(R.id.bookmarkFileName)
                bookmarkFileNameView.text = bookmarkFileName
                // Confirm and skip dismiss the dialog and call back with true and false
                // respectively; cancel only dismisses, and callBack is never called.
                it.findViewById<TextView>(R.id.importBookmarkConfirm)
                    .setOnClickListener { btn ->
                        it.dismiss()
                        callBack.invoke(true)
                    }
                // Skip is hidden when onlyImport is set, which leaves confirm as the one path to
                // callBack.
                it.findViewById<TextView>(R.id.importBookmarkSkip).also { skipBookmark ->
                    skipBookmark.visibility = if (onlyImport) View.GONE else View.VISIBLE
                }.setOnClickListener { btn ->
                    it.dismiss()
                    callBack.invoke(false)
                }
                it.findViewById<TextView>(R.id.importBookmarkCancel)
                    .setOnClickListener { btn ->
                        it.dismiss()
                    }
            }
            dialog.show()
        }
    }

    /**
     * URI imports have no share option, so the callback ignores its argument; the name shown is
     * the URI's last path segment, or empty.
     */
    fun showImportBookmarkPanel(context: Context, uri: Uri) {
        val fileName = uri.lastPathSegment ?: ""
        showImportBookmarkPanelDialog(context, fileName, true) {
            importBookmarkByHtmlUri(context, uri)
        }
    }

    /**
     * For a file, confirm imports it and skip shares it through the chooser.
     */
    fun showImportBookmarkPanel(context: Context, file: File) {
        showImportBookmarkPanelDialog(context, file.name, false) { isImport ->
            if (isImport) {
                importBookmarkByHtmlFile(context, file)
            } else {
                shareBookmarkFile(context, file)
            }
        }
    }
}
