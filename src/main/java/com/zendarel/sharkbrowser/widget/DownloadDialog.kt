/*
 * Bottom dialog for a download link that proposes a file name, shows the file size and offers
 * download, download-to-bookshelf, copy-link and send-link actions. onCreate first derives a name
 * from the URL, then starts a coroutine that requests the URL's info and may replace that name
 * with one taken from the Content-Disposition header and fill in the size. An RxBus subscription
 * can later overwrite the name or hide the mobile-traffic hint. Button clicks go to the
 * BtnClickCallback given to setBtnClickCallback; without one they do nothing. onStop disposes the
 * subscription and cancels the coroutine scope.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.DownLoadSettingActivity
import com.zendarel.sharkbrowser.activity.FileNameEditActivity
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.event.EventMessage
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.isMessyCode
import com.zendarel.sharkbrowser.ext.isValidFileName
import com.calsavik.ext.toastOnBottom
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.util.RxBus
import com.calsavik.ext.ContextUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DownloadDialog(context: Activity,
                     private val canCancel: Boolean = true,
                     url: String = "",
                     private var title:String = "未知") :
        Dialog(context, R.style.buttomDialog), CoroutineScope by MainScope() {

    /**
     * Nullable copy of the constructor URL; onCreate stops early when it is null, so none of the
     * views get listeners then.
     */
    private var url: String? = url

    private var callback: BtnClickCallback? = null
    private var mFileNameDisposable: Disposable? = null

    /**
     * 输入的合法文件名后缀
     */
    private val suffixList = listOf(".txt",".TXT",".EPUB",".epub")

    /**
     * Fallback name used when the name field is empty at click time; the click handlers recompute
     * it from the URL.
     */
    private var reTitle:String = ""

    /**
     * Current file name handed to FileNameEditActivity; it is only replaced by non-empty values.
     */
    private var fileName:String = ""

    /**
    * 来自该站点的链接单独判断
    * */
    private val bookDownUrl = "http://txt.bookdown.net"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_download)
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)
        val attributes = window?.attributes
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = attributes
        // canCancel only controls outside touches here; the back key keeps the Dialog default.
        setCanceledOnTouchOutside(canCancel)

        val mUrl = url?: return

        // Links from the special host show the bookshelf button unless the URL contains "zip";
        // other links need one of the exact-case suffixes, so ".Txt" does not match.
        if(mUrl.contains(bookDownUrl)){
            if(!url!!.contains("zip")){
                findViewById<TextView>(R.id.downloadAndAddBookSelf).visibility = View.VISIBLE
            }
        }else{
            for (suffix in suffixList) {
                if (mUrl.endsWith(suffix)) {
                    findViewById<TextView>(R.id.downloadAndAddBookSelf).visibility = View.VISIBLE
                }
            }
        }

        // The mobile-traffic hint stays visible only when Wi-Fi is unavailable and mobile
        // downloads are not allowed in settings.
        if (ContextUtils.wifiAvailable(context) || SettingsManager.isMobileDownloadAllowed()) {
            findViewById<TextView>(R.id.onDownloadUseMobileTraffic).visibility = View.GONE
        }

        if (!TextUtils.isEmpty(mUrl)) {
            var reTitle: String? = mUrl
            try {
                // The decoded name drops everything after the last dot: for a file name
                // "my%20book.txt" this gives "my book". With no dot, substring(0, -1) throws and
                // the catch keeps the undecoded name or the whole file name.
                reTitle = baseFileName(URLDecoder.decode(if(getFileName(mUrl)==null) null else  getFileName(mUrl)!!.substring(
                    0,
                    getFileName(mUrl)!!.lastIndexOf(".")
                ), "utf-8"))
            } catch (e: Exception) {
                try {
                    reTitle = if(getFileName(mUrl)==null) null else  getFileName(mUrl)!!.substring(0, getFileName(mUrl)!!.lastIndexOf("."))
                } catch (e: Exception) {
                    reTitle = if(getFileName(mUrl)==null) null else  getFileName(mUrl)
                }
            }
            var title: String? = mUrl
            try {
                // Same extension stripping without URL decoding, so it can be compared with
                // reTitle to see whether decoding changed anything.
                title = if(getFileName(mUrl)==null) null else  getFileName(mUrl)!!.substring(0, getFileName(mUrl)!!.lastIndexOf("."))
            } catch (e: Exception) {
                try {
                    title = if(getFileName(mUrl)==null) null else  getFileName(mUrl)!!.substring(0, getFileName(mUrl)!!.lastIndexOf("."))
                } catch (e: Exception) {
                    title = if(getFileName(mUrl)==null) null else  getFileName(mUrl)
                }
            }

            // When decoding changed nothing and the result is not a valid file name, the
            // constructor title is shown instead.
            if(reTitle==title){
                //解码前后相同且不是合法文件名时，使用标题
                if(!isValidFileName(reTitle!!)) reTitle = this.title
            }

            findViewById<TextView>(R.id.file_name_edit).text = reTitle

            if(!reTitle.isNullOrEmpty()){
                fileName = reTitle
            }

        }
        findViewById<TextView>(R.id.onDownloadUseMobileTraffic).setOnClickListener {
            context.startActivity(Intent(context, DownLoadSettingActivity::class.java))
        }
        // The edit screen receives the current name; the edited name is expected back through the
        // RxBus event handled below.
        findViewById<LinearLayout>(R.id.fileNameEdit).setOnClickListener {
            context.startActivity(Intent(context, FileNameEditActivity::class.java).apply {
                putExtra("fileName",fileName)
            })
        }
        findViewById<TextView>(R.id.copy_file_link).setOnClickListener {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
               setText(url)
            }
            context.toastOnBottom("复制成功")
        }
        findViewById<TextView>(R.id.download).setOnClickListener {
            // Only when the name field is empty is reTitle rebuilt from the URL, using the same
            // decode-then-fallback chain as onCreate.
            val length: Int = findViewById<TextView>(R.id.file_name_edit).text.toString().length
            if (length == 0) {
                try {
                    reTitle = baseFileName(URLDecoder.decode(
                      if( null == url) "null" else getFileName(url!!)!!.substring(
                            0,
                            getFileName(url!!)!!.lastIndexOf(".")
                        ).toString(), "utf-8"
                    ))
                } catch (e: Exception) {
                    try {
                        reTitle = if( null == url) "null" else getFileName(url!!)!!.substring(0,
                                getFileName(url!!)!!.lastIndexOf(".")).toString()
                    } catch (e: Exception) {
                        reTitle =  if( null == url) "null" else getFileName(url!!).toString()
                    }
                }
            }
            callback?.let {
                var msg = findViewById<TextView>(R.id.file_name_edit).text.toString()
                // The text in the field wins; reTitle is used only when the field is empty.
                if(msg.isEmpty()) msg = reTitle
                callback?.onDownloadBtnClick(this,msg)
            }
        }

        findViewById<TextView>(R.id.downloadAndAddBookSelf).setOnClickListener {
            // The bookshelf button uses a shorter fallback chain that does not URL-decode the
            // name.
            val length: Int = findViewById<TextView>(R.id.file_name_edit).text.toString().length
            if (length == 0) {
                try {
                    reTitle =  if( null == url) "null" else getFileName(url!!)!!.substring(0, getFileName(url!!)!!.lastIndexOf(".")).toString()
                } catch (e: Exception) {
                    reTitle = if( null == url) "null" else getFileName(url!!).toString()
                }
            }
            callback?.let {
                var msg = findViewById<TextView>(R.id.file_name_edit).text.toString()
                if(msg.isEmpty()) msg = reTitle
                callback?.onDownloadAndAddBookSelfBtnClick(this,msg)
            }
        }
        findViewById<TextView>(R.id.sendLink).setOnClickListener {
            callback?.let { it.onSendLinkBtnClick(this,url!!) }
        }
        val handler = CoroutineExceptionHandler { _, ex ->
            Log.e("DownloadDialog", ex.toString(), ex)
        }
        // GlobalScope's context is empty, so this coroutine keeps MainScope's main dispatcher and
        // can touch views directly; failures are only logged.
        launch(handler + GlobalScope.coroutineContext) {
            val response = AppApi.getRequestInfo(url!!)
            if (!response.isSuccessful) {
                return@launch
            }

            val contentLength = response.body()?.contentLength()
            // A length of -1 means the size is unknown, and the size text is then left unchanged.
            // Example: 1572864 bytes / 1024 / 1024 = 1.5, shown as "1.50MB".
            if (contentLength != null && contentLength != -1L) {
                val fileSize = "${String.format("%1.2f", contentLength / 1024f / 1024f)}MB"
                findViewById<TextView>(R.id.fileSize).text = fileSize

            }
            val headerFileName = response.headers()["Content-Disposition"]
            if (headerFileName != null) {
                // A Content-Disposition value without a dot, or without "filename=", leaves the
                // name derived from the URL in place.
                if (!headerFileName.contains(".")) return@launch
                if (!headerFileName.contains("filename=")) return@launch


                // The name is the text after "filename=", URL-decoded, stripped of quotes and of
                // any path. Example: filename="a%20b.txt" gives "a b.txt".
                val decodeFileName = if (headerFileName.isEmpty()) {
                    val mUrl = url!!
                    val index = mUrl.lastIndexOf("/")
                    mUrl.substring(index + 1)
                }else{
                    baseFileName(URLDecoder.decode(
                        headerFileName.substring(headerFileName.indexOf("filename=") + 9, headerFileName.length), "UTF-8")
                        .replace("\"", ""))
                }
                // fileName is updated even when the decoded name looks garbled; only the visible
                // field is kept unchanged in that case.
                fileName = decodeFileName
                if(!isMessyCode(decodeFileName)){
                    findViewById<TextView>(R.id.file_name_edit).text = decodeFileName
                }
            }
        }
        // Events are handled on the main thread. One code replaces both the visible and the stored
        // name with the event message, and another hides the mobile-traffic hint.
        mFileNameDisposable = RxBus.observe(EventMessage::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if(it.code == 9527){
                    findViewById<TextView>(R.id.file_name_edit).text = it.message
                    fileName = it.message
                }
                if(it.code == 9528){
                    findViewById<TextView>(R.id.onDownloadUseMobileTraffic).visibility = View.GONE
                }
            }
    }

    override fun onStop() {
        super.onStop()
        // Disposing here ends the subscription, so events posted after the dialog stops no longer
        // touch its views.
        if (mFileNameDisposable?.isDisposed == false){
            mFileNameDisposable?.dispose()
        }
        // Cancels the MainScope, which also stops a header request that is still running.
        cancel()
    }
    fun setBtnClickCallback(callback: BtnClickCallback){
        this.callback = callback
    }

    /**
     * Keeps only the part after the last slash or backslash and turns "." or ".." into an empty
     * name. Example: "dir\\sub/x.txt" gives "x.txt".
     */
    private fun baseFileName(name: String): String {
        val base = name.substring(maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
        return if (base == "." || base == "..") "" else base
    }

    interface BtnClickCallback {
        fun onCancelBtnClick(dialog: Dialog)
        fun onSendLinkBtnClick(dialog: Dialog,url: String)
        fun onDownloadBtnClick(dialog: Dialog,name: String)
        fun onDownloadAndAddBookSelfBtnClick(dialog: Dialog,name: String)
    }
}
