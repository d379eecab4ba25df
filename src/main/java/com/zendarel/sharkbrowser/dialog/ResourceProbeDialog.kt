/*
 * Shows, in a bottom-anchored dialog, a list of resource URLs collected from pages, and lets the
 * user act on each one. Callers either replace the whole list with setCataList or append one URL
 * at a time with setData, and both switch between the list and the empty view. Tapping a row opens
 * a second bottom dialog whose buttons open the resource as text, hand it to another app through
 * newIntent, copy it, download it or cancel. Opening as text runs a coroutine that shows a loading
 * view, fetches the body off the main thread and then shows it in an AlertDialog or hides the
 * loading view on failure.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.getUrlSuffix
import com.zendarel.sharkbrowser.module.download.DownloadManager
import com.calsavik.ext.logTagged
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * newIntent receives the chooser intent built by openThreadApp, so the caller decides how the
 * intent is started.
 */
class ResourceProbeDialog(
    context: Context,
    private val newIntent: (Intent) -> Unit
) : Dialog(context) {

    /**
     * 恢复数据
     */
    fun setCataList(cataList: List<ResourceBean>?) {
        // The list is cleared first, so a null or empty argument leaves no stale rows and shows
        // the empty view.
        list.clear()
        if (cataList.isNullOrEmpty()) {
            probeList.visibility = View.GONE
            probeEmpty.visibility = View.VISIBLE
        } else {
            probeList.visibility = View.VISIBLE
            probeEmpty.visibility = View.GONE
            list.addAll(cataList)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Duplicates are found by url alone with a linear scan, so a URL already listed is ignored
     * even if its origin differs.
     */
    fun setData(url: String, origin: String) {
        for (i in 0 until list.size) {
            if (list[i].url == url) {
                return
            }
        }
        // Appending at the end keeps positions stable, so only the new row is announced: after the
        // add with three items, notifyItemInserted receives 2.
        list.add(ResourceBean(url, origin))
        // The first setData on an empty dialog has to swap the empty view for the list, because
        // setCataList may have hidden it.
        if (probeList.visibility != View.VISIBLE) {
            probeList.visibility = View.VISIBLE
            probeEmpty.visibility = View.GONE
        }
        adapter.notifyItemInserted(list.size - 1)
    }

    private lateinit var probeList: RecyclerView
    private lateinit var probeEmpty: View

    /**
     * The lazy adapter is first created when init assigns it to probeList.
     */
    private val adapter: ResourceProbeDialog.ResourceAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ResourceAdapter()
    }
    private val list = mutableListOf<ResourceBean>()

    private val clipboardManager: ClipboardManager? =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    private val downloadContext: Context = context

    init {
        setContentView(R.layout.dialog_resource_probe)
        findViewById<ImageView>(R.id.probe_close)!!.setOnClickListener(CloseClickListener(this))
        probeList =  findViewById(R.id.openList)!!
        probeEmpty = findViewById<View>(R.id.open_no_layout)!!
        probeList.adapter = adapter
        probeList.layoutManager = LinearLayoutManager(context)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        // Integer division gives half the screen height, for example 1920 pixels become 960.
        window?.attributes?.height = context.resources.displayMetrics.heightPixels /2
        window?.attributes?.gravity = Gravity.BOTTOM
    }

    /** Hands the url to the apps that can view it, through the caller's newIntent. */
    private fun openThreadApp(url: String) {
        // The chooser has a null title and offers the apps that handle ACTION_VIEW for the parsed
        // URL.
        newIntent(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), null))
    }

    /** Shows the fetched text of a resource under its file name. */
    private fun showOpenResource(content: CharSequence, fileName: String) {
        // openLoading belongs to this dialog's layout, so it is hidden before the text dialog
        // appears.
        findViewById<LinearLayout>(R.id.openLoading)!!.visibility = View.GONE
        AlertDialog.Builder(context).setTitle(fileName).setMessage(content)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * 关闭弹窗
     */
    class CloseClickListener(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * 资源适配
     */
    inner class ResourceAdapter : RecyclerView.Adapter<ResourceAdapter.ProbeViewHolder>() {

        /**
         * 打开下载弹窗
         */
        inner class ShowDialogClickListener(
            private val url: String
        ) : View.OnClickListener {

            /**
             * A new sheet is built on every tap, and url is the value bound to the tapped row.
             */
            override fun onClick(v: View?) {
                // 显示打开资源弹窗
                Dialog(context, R.style.commonDialog).also {
                    it.setContentView(R.layout.dialog_resource_probe_open)
                    it.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    it.window?.attributes?.gravity = Gravity.BOTTOM
                }.run {
                    // Inside run, this is the new sheet, so these lookups find its buttons and
                    // each listener dismisses that sheet, not the list dialog.
                    findViewById<TextView>(R.id.open)!!
                        .setOnClickListener(OpenClickListener(this))
                    findViewById<TextView>(R.id.openThreadApp)!!
                        .setOnClickListener(OpenThreadAppClickListener(this))
                    findViewById<TextView>(R.id.copyLink)!!
                        .setOnClickListener(CopyLinkClickListener(this))
                    findViewById<TextView>(R.id.download)!!
                        .setOnClickListener(DownloadClickListener( this))
                    findViewById<TextView>(R.id.openDialogCancel)!!
                        .setOnClickListener(CancelClickListener( this))
                    show()
                }
            }

            /**
             * 打开
             */
            inner class OpenClickListener(private val dialog: Dialog) : View.OnClickListener {

                override fun onClick(v: View?) {
                    dialog.dismiss()

                    oepnResourceFile(url)
                }
            }

            /**
             * 用第三方应用打开
             */
            inner class OpenThreadAppClickListener(private val dialog: Dialog) :
                View.OnClickListener {

                override fun onClick(v: View?) {
                    dialog.dismiss()

                    openThreadApp(url)
                }
            }

            /**
             * 复制到剪切板
             */
            inner class CopyLinkClickListener(private val dialog: Dialog) : View.OnClickListener {

                override fun onClick(v: View?) {
                    dialog.dismiss()

                    // The clip gets an empty label, and nothing is copied if the clipboard service
                    // was not available.
                    clipboardManager?.setPrimaryClip(
                        ClipData.newPlainText("", url)
                    )
                }
            }

            /**
             * 下载
             */
            inner class DownloadClickListener(private val dialog: Dialog) : View.OnClickListener {

                override fun onClick(v: View?) {
                    dialog.dismiss()

                    // The file name and suffix are both derived from the URL, and the download
                    // runs with the context passed to the dialog's constructor.
                    DownloadManager.Builder()
                        .setDownLoadUrl(
                            url
                        )
                        .setFileName(getFileName(url))
                        .setSuffix(getUrlSuffix(url))
                        .execute(downloadContext)
                }
            }

            /**
             * 取消
             */
            inner class CancelClickListener(private val dialog: Dialog) : View.OnClickListener {

                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            }
        }

        /**
         * 打开资源文件
         */
        private fun oepnResourceFile(url: String) {
            // LoadErrorHandler is attached to the launch context so an uncaught failure, such as a
            // failed request, hides the loading view instead of leaving it shown. The main
            // dispatcher keeps the view changes on the UI thread.
            GlobalScope.launch(Dispatchers.Main + LoadErrorHandler(CoroutineExceptionHandler)) {
                /**
                 * 先获取资源文件内容
                 */
                findViewById<LinearLayout>(R.id.openLoading)!!.visibility = View.VISIBLE
                val responseBody = AppApi.getRequestInfo(url)
                // The buffer is filled in the IO block and read afterwards on the main dispatcher.
                val stringBuilder = StringBuffer()
                //获取网络返回值的 字符串形式
                withContext(Dispatchers.IO) {
                    // readLines drops line terminators, so the lines are joined back with a
                    // newline. For example, "a\nb" stays "a\nb". A null body leaves the buffer
                    // empty.
                    responseBody.body()?.byteStream()?.bufferedReader()?.readLines()?.forEachIndexed { index, line ->
                        if (index > 0) stringBuilder.append('\n')
                        stringBuilder.append(line)
                    }
                }
                logTagged("偶数术->", "$stringBuilder")

                /**
                 * 判断是否获取成功
                 */
                if (stringBuilder.isNotEmpty()) {
                    showOpenResource(
                        stringBuilder,
                        getFileName(url)
                    )
                } else {
                    findViewById<LinearLayout>(R.id.openLoading)!!.visibility = View.GONE
                }
            }
        }

        /**
         * 加载异常处理
         */
        private inner class LoadErrorHandler(key: CoroutineContext.Key<*>) :
            AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

            override fun handleException(context: CoroutineContext, exception: Throwable) {
                findViewById<LinearLayout>(R.id.openLoading)!!.visibility = View.GONE
                logTagged("getCjxAdLibaryFile error", "${exception.message}")
            }
        }

        /**
         * 创建ViewHolder
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProbeViewHolder {
            return ProbeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_resource_probe, parent, false)
            )
        }

        override fun getItemCount() = list.size

        /**
         * 绑定数据
         */
        override fun onBindViewHolder(holder: ProbeViewHolder, position: Int) {
            list[position].also {
                // The listener is replaced on every bind, so a recycled holder opens the URL of
                // its current position.
                holder.itemView.setOnClickListener(ShowDialogClickListener(it.url))
                holder.url.text = it.url
            }
        }

        /**
         * ViewHolder
         */
        inner class ProbeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var url: TextView = itemView.findViewById(R.id.url)
        }
    }

    /**
     * Only url is compared and displayed in this class; originUrl is stored alongside it.
     */
    data class ResourceBean(
        val url: String,
        val originUrl: String
    )
}
