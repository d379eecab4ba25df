/*
 * A dialog anchored to the bottom of the screen shows a sniffed media URL, the time the dialog was
 * built and a guessed m3u8/mp4 suffix. Tapping the URL passes it to the BtnClickCallback and
 * closes the dialog. A long press opens a popup menu with five entries. Each entry calls one
 * LongCallBack method, then closes both the popup and the dialog. setUrlLongClick must be called
 * before any long press.
 */
package com.zendarel.sharkbrowser.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.formatMillis
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth
import net.telsario.novelreader.util.DisplayUtils

class ShowSnifferDialog(private val context: Activity, private var url: String) :
    Dialog(context, R.style.commonDialog) {
    /**
     * If this is never set, tapping the URL only dismisses the dialog.
     */
    private var callback: BtnClickCallback? = null
    private var longCallBack: LongCallBack? = null

    /**
     * The popup and its content view are built on the first long press and reused for later ones.
     */
    private var mMenuPopup: PopupWindow? = null
    private var mMenuPopupContentView: View? = null

    @SuppressLint("InflateParams")
    private fun showPop(listener: LongCallBack) {
        if (mMenuPopup == null) {
            mMenuPopupContentView = context.layoutInflater?.inflate(
                R.layout.popup_long_sniffer,
                null
            )
            mMenuPopup = PopupWindow(
                mMenuPopupContentView,
                DisplayUtils.dp2px(context, 98.0f),
                DisplayUtils.dp2px(context, 190.0f)
            )
            mMenuPopup!!.run {
                // A non-null background lets touches outside the popup dismiss it.
                setBackgroundDrawable(ColorDrawable())
                // 设置可以获取焦点
                isFocusable = true
                // 设置可以触摸弹出框以外的区域
                isOutsideTouchable = true
                // Applies the focus and outside-touch flags that were just set.
                update()
            }
        }

        // The listeners are reattached on every call, replacing the old ones, so the listener
        // passed in this call is the one invoked.
        mMenuPopupContentView!!.findViewById<TextView>(R.id.openInBack).apply {
            setOnClickListener {
                listener.onOpenBackgroundClick()
                mMenuPopup!!.dismiss()
                this@ShowSnifferDialog.dismiss()
            }
        }

        mMenuPopupContentView!!.findViewById<TextView>(R.id.openInNew).apply {
            setOnClickListener {
                listener.onOpenNewWindow()
                mMenuPopup!!.dismiss()
                this@ShowSnifferDialog.dismiss()
            }
        }

        mMenuPopupContentView!!.findViewById<TextView>(R.id.copyLink).apply {
            setOnClickListener {
                listener.onCopyClick()
                mMenuPopup!!.dismiss()
                this@ShowSnifferDialog.dismiss()
            }
        }

        mMenuPopupContentView!!.findViewById<TextView>(R.id.play).apply {
            setOnClickListener {
                listener.onPlayClick()
                mMenuPopup!!.dismiss()
                this@ShowSnifferDialog.dismiss()
            }
        }

        mMenuPopupContentView!!.findViewById<TextView>(R.id.download).apply {
            setOnClickListener {
                listener.onDownloadClick()
                mMenuPopup!!.dismiss()
                this@ShowSnifferDialog.dismiss()
            }
        }

        // The popup is shown in the URL view's window, offset 100dp from the left edge and 20dp
        // below the vertical centre.
        mMenuPopup!!.showAtLocation(
            findViewById<TextView>(R.id.snifferUrl),
            Gravity.CENTER_VERTICAL,
            DisplayUtils.dp2px(context, 100.0f),
            DisplayUtils.dp2px(context, 20.0f)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_sniffer_res)

        //控制弹窗窗口大小
        window?.attributes?.apply {
            // The width is the shorter screen side, so a 2340x1080 landscape screen gives a
            // 1080px-wide dialog.
            width = screenWidth(context).coerceAtMost(screenHeight(context))
        }.also {
            window?.attributes = it
        }

        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity((Gravity.BOTTOM))

        findViewById<TextView>(R.id.snifferTime).apply {
            // This records when the dialog was created, not when the resource was sniffed.
            text = System.currentTimeMillis().formatMillis("HH:mm:ss")
        }

        // The match ignores case, so "a.M3U8?x" shows m3u8, while any URL without ".m3u8", such as
        // "a.flv", is labelled mp4.
        url.contains(".m3u8", true).let {
            val suffix = if (it) "m3u8" else "mp4"
            findViewById<TextView>(R.id.snifferSuffix).apply {
                text = suffix
            }
        }

        findViewById<TextView>(R.id.snifferUrl).apply {
            text = this@ShowSnifferDialog.url
        }

        findViewById<TextView>(R.id.snifferUrl).apply {
            setOnClickListener {
                callback?.onUrlclick(this@ShowSnifferDialog.url)
                this@ShowSnifferDialog.dismiss()
            }
        }

        findViewById<TextView>(R.id.snifferUrl).apply {
            setOnLongClickListener {
                // This throws if setUrlLongClick was not called before the long press.
                showPop(longCallBack!!)
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
        }
    }

    fun setUrlClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    fun setUrlLongClick(lcCallback: LongCallBack) {
        longCallBack = lcCallback
    }

    interface BtnClickCallback {
        fun onUrlclick(url: String)
    }

    interface LongCallBack {
        fun onOpenBackgroundClick()
        fun onOpenNewWindow()
        fun onCopyClick()
        fun onPlayClick()
        fun onDownloadClick()
    }
}
