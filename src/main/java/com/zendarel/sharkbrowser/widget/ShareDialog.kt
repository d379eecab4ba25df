/*
 * Shows a share panel at the bottom of the screen for one ShareBean, as a grid of seven entries in
 * four columns that does not scroll. onCreate pairs each icon with the label at the same index and
 * hands the list to ShareBoardAdapter. A tap is routed by its position. The first five entries
 * pass the bean's title, content, URL and thumb to UmengManager.doShare, the sixth copies the URL
 * to the clipboard, and the seventh opens the system chooser. Each of these then closes the
 * dialog.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import androidx.recyclerview.widget.GridLayoutManager
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.ShareBoardAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.screenWidth
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.UmengManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import kotlinx.android.synthetic.main.dialog_share.*

/**
 * 分享弹窗
 */
class ShareDialog (
    val context: Activity,
    val shareBean: ShareBean
) : Dialog(context, R.style.commonDialog) {
    private var mShareBoardAdapter: ShareBoardAdapter? = null
    private val mDatas = mutableListOf<ShareBoardBean>()
    // drawableResIds and textIds must keep the same length and order. The loop below reads textIds
    // at drawableResIds' indices, and onItemClick maps fixed positions 0–6 to targets, so
    // inserting an entry shifts every later action.
    private var drawableResIds = intArrayOf(R.drawable.icon_share_wx, R.drawable.icon_share_wx_circle, R.drawable.icon_share_qq, R.drawable.icon_share_qq_zone, R.drawable.icon_share_weibo,R.drawable.icon_share_copy_url, R.drawable.icon_share_more)
    private var textIds = arrayOf(R.string.weChatFriend, R.string.friendCircle, R.string.qq, R.string.qqZone, R.string.weibo, R.string.copyLink, R.string.more)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)
        val attributes = window?.attributes
        // Widens the window to the full screen width. The changed attributes must be assigned back
        // to the window to take effect.
        attributes?.width = screenWidth(context)
        window?.attributes = attributes
        // mDatas is only appended to here and never cleared.
        for (i in drawableResIds.indices) {
            mDatas.add(ShareBoardBean(drawableResIds[i], context.resources.getString(textIds[i])))
        }
        // Seven items in four columns make two rows (4 + 3). Vertical scrolling is switched off so
        // the grid does not scroll inside the panel.
        shareList.layoutManager = object : GridLayoutManager(context, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        // The 10dp spacing is converted to pixels for the decoration.
        shareList.addItemDecoration(DefaultItemDecoration(dpToPx(context,10)))
        mShareBoardAdapter = ShareBoardAdapter(context, mDatas)
        shareList.adapter = mShareBoardAdapter

        // In night mode the whole grid is drawn at 60% opacity. Otherwise opacity is set back to
        // full.
        if(BrowserHelper.isNightMode()){
            shareList.alpha = 0.6f
        }else{
            shareList.alpha = 1.0f
        }

        mShareBoardAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<ShareBoardBean> {
            override fun onItemClick(position: Int, data: ShareBoardBean) {
                // Positions follow the array order: 0 WEIXIN, 1 WEIXIN_CIRCLE, 2 QQ, 3 QZONE, 4
                // SINA, 5 copy link, 6 system chooser. Any other position does nothing and leaves
                // the dialog open.
                when(position){
                    0 ->{
                        UmengManager.doShare(context, SHARE_MEDIA.WEIXIN,shareBean.title,shareBean.content, shareBean.shareUrl, shareBean.thumb)
                        dismiss()
                    }
                    1 ->{
                        UmengManager.doShare(context, SHARE_MEDIA.WEIXIN_CIRCLE,shareBean.title,shareBean.content, shareBean.shareUrl, shareBean.thumb)
                        dismiss()
                    }
                    2 ->{
                        UmengManager.doShare(context, SHARE_MEDIA.QQ,shareBean.title,shareBean.content, shareBean.shareUrl, shareBean.thumb)
                        dismiss()
                    }
                    3 ->{
                        UmengManager.doShare(context, SHARE_MEDIA.QZONE,shareBean.title,shareBean.content, shareBean.shareUrl, shareBean.thumb)
                        dismiss()
                    }
                    4 ->{
                        UmengManager.doShare(context, SHARE_MEDIA.SINA,shareBean.title,shareBean.content, shareBean.shareUrl, shareBean.thumb)
                        dismiss()
                    }
                    // Copies only shareUrl as plain text. "sharkCopyLink" is the clip's label, not
                    // its content.
                    5 ->{
                        //获取剪贴板管理器：
                        val cm: ClipboardManager =
                                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // 创建普通字符型ClipData
                        val mClipData: ClipData =
                                ClipData.newPlainText("sharkCopyLink", shareBean.shareUrl)
                        // 将ClipData内容放到系统剪贴板里。
                        cm.setPrimaryClip(mClipData)
                        showToast(context,R.string.copyToClipboardFinished)

                        dismiss()
                    }
                    6 ->{
                        // Any exception from building or launching the chooser is caught here, so
                        // dismiss below still runs.
                        try {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "text/plain"
                            intent.putExtra(Intent.EXTRA_TEXT, shareBean.shareUrl)
                            context.startActivity(Intent.createChooser(intent,  "分享网页"))
                        } catch (e: Exception) {
                            e.toString()
                        }

                        dismiss()
                    }
                }

            }

            // A long press has no action.
            override fun onItemLongClick(position: Int, data: ShareBoardBean) {

            }

        })
        // The cancel button closes the panel without sharing.
        shareBoardCancel.setOnClickListener {
            dismiss()
        }
    }
}
