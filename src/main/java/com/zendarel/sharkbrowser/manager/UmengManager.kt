/*
 * Wraps the Umeng social SDK for third-party login and for sharing pages and images. doAuth checks
 * that QQ or WeChat is installed, then asks the SDK for the user's platform info, and
 * CustomUMAuthListener forwards the result to an IUMengAuthCallback. toShare turns a picked menu
 * label into a platform share, a clipboard copy or a system chooser, or opens ShareDialog when no
 * label is given. doShare sends a web card, or falls back to doShareImg for image-only shares. The
 * share listeners show success or failure toasts, and ShareResultListener can also notify an
 * OnShareSuccess.
 */
package com.zendarel.sharkbrowser.manager

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.widget.ShareBean
import com.zendarel.sharkbrowser.widget.ShareDialog
import com.calsavik.ext.logVerbose

object UmengManager {
    /**
     * Adapts the SDK listener to IUMengAuthCallback and drops the platform and action arguments;
     * with a null callback, every result is ignored.
     */
    class CustomUMAuthListener(private val callback: IUMengAuthCallback?) : UMAuthListener {
        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            callback?.onCancel()
        }

        override fun onComplete(platform: SHARE_MEDIA, action: Int, data: MutableMap<String, String>) {
            callback?.onComplete(data)
        }

        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            // Every SDK error is reported with the fixed code -10001, and the throwable's toString
            // stands in when it has no message.
            callback?.onAuthFail(-10001, t.message ?: t.toString())
        }

        override fun onStart(platform: SHARE_MEDIA) {
            logVerbose("onStart")
        }
    }

    interface IUMengAuthCallback {
        fun onCancel()
        fun onComplete(data: MutableMap<String, String>)
        fun onAuthFail(errCode: Int, errMsg: String)
    }

    /**
     * Only QQ and WEIXIN are checked for an installed app; any other platform goes straight to
     * getPlatformInfo. When the app is missing, a toast is shown and the method returns without
     * calling any callback method, so the caller never hears back.
     */
    fun doAuth(mActivity: Activity, share_media: SHARE_MEDIA, callback: IUMengAuthCallback) {
        if (share_media == SHARE_MEDIA.QQ) {
            if (!UMShareAPI.get(mActivity).isInstall(mActivity, SHARE_MEDIA.QQ)) {
                Toast.makeText(mActivity, mActivity.resources.getString(R.string.qqNotInstall), Toast.LENGTH_SHORT).show()
                return
            }
        } else if (share_media == SHARE_MEDIA.WEIXIN) {
            if (!UMShareAPI.get(mActivity).isInstall(mActivity, SHARE_MEDIA.WEIXIN)) {
                Toast.makeText(mActivity, mActivity.resources.getString(R.string.weChatNotInstall), Toast.LENGTH_SHORT).show()
                return
            }
        }
        UMShareAPI.get(mActivity).getPlatformInfo(mActivity, share_media, CustomUMAuthListener(callback))
    }

    /**
     * A non-empty text is compared with localized string resources, so the caller must pass the
     * label exactly as the current locale renders it. A non-empty text that matches no label does
     * nothing. A null or empty text opens the share dialog instead.
     */
    fun toShare(mActivity: Activity, title: String, content: String, url: String, thumb: Bitmap?, text: String?) {
        if (text?.isNotEmpty() == true) {
            when (text) {
                mActivity.getString(R.string.weChatFriend) -> doShare(mActivity, SHARE_MEDIA.WEIXIN, title, content, url, thumb)
                mActivity.getString(R.string.friendCircle) -> doShare(mActivity, SHARE_MEDIA.WEIXIN_CIRCLE, title, content, url, thumb)
                mActivity.getString(R.string.qq) -> doShare(mActivity, SHARE_MEDIA.QQ, title, content, url, thumb)
                mActivity.getString(R.string.qqZone) -> doShare(mActivity, SHARE_MEDIA.QZONE, title, content, url, thumb)
                mActivity.getString(R.string.weibo) -> doShare(mActivity, SHARE_MEDIA.SINA, title, content, url, thumb)
                mActivity.getString(R.string.copyLink) -> {
                    // Only the url is copied, under the clip label "sharkCopyLink"; title, content
                    // and thumb are not used here.
                    val manager = mActivity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
                    manager.setPrimaryClip(ClipData.newPlainText("sharkCopyLink", url))
                    Toast.makeText(mActivity, R.string.copyToClipboardFinished, Toast.LENGTH_SHORT).show()
                }
                mActivity.getString(R.string.more) -> {
                    // The chooser shares just the url as plain text, and any exception from
                    // starting it is caught, so no error reaches the caller.
                    try {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                        mActivity.startActivity(Intent.createChooser(shareIntent, "分享网页"))
                    } catch (e: Exception) {
                        e.toString()
                    }
                }
            }
        } else {
            val shareBean = ShareBean(title, content, url, thumb)
            val shareDialog = ShareDialog(mActivity, shareBean)
            shareDialog.show()
        }
    }

    fun doShare(mActivity: Activity, share_media: SHARE_MEDIA, title: String?, text: String?, targetUrl: String?, bitmap: Bitmap?) {
        // The image-only path is taken only when title and text are both non-null and empty. For
        // example, title "" with text "" shares the bitmap alone, while a null title with an empty
        // text still builds a web card.
        if (title != null && title.isEmpty() && text != null && text.isEmpty()) {
            doShareImg(mActivity, share_media, bitmap)
        } else {
            val shareAction = ShareAction(mActivity)
                    .setPlatform(share_media)
                    .setCallback(ShareToastListener(mActivity))
            val web = UMWeb(targetUrl)
            web.title = title
            web.description = text
            // With no bitmap, the app icon becomes the card thumbnail, so the web card always has
            // an image.
            web.setThumb(if (bitmap == null) UMImage(mActivity, R.mipmap.icon) else UMImage(mActivity, bitmap))
            shareAction.withMedia(web)
            shareAction.share()
        }
    }

    /**
     * success is handed to ShareResultListener and is called only after a successful share; the
     * image also serves as its own thumbnail.
     */
    fun doShareImg(mActivity: Activity, share_media: SHARE_MEDIA, bitmap: Bitmap?, success: OnShareSuccess? = null) {
        val shareAction = ShareAction(mActivity)
                .setPlatform(share_media)
                .setCallback(ShareResultListener(mActivity, success))
        val image = UMImage(mActivity, bitmap)
        image.thumb = image
        shareAction.withMedia(image)
        shareAction.share()
    }

    /**
     * Shows a toast on error or on success; cancel and start are ignored.
     */
    class ShareToastListener(private val activity: Activity) : UMShareListener {
        override fun onCancel(platform: SHARE_MEDIA) {
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            Toast.makeText(activity, activity.resources.getString(R.string.shareFail), Toast.LENGTH_SHORT).show()
        }

        override fun onResult(platform: SHARE_MEDIA) {
            Toast.makeText(activity, activity.resources.getString(R.string.shareSuccess), Toast.LENGTH_SHORT).show()
        }

        override fun onStart(platform: SHARE_MEDIA) {
        }
    }

    /**
     * Works like ShareToastListener, but also calls the optional callback after the success toast;
     * cancel and error never reach the callback.
     */
    class ShareResultListener(private val activity: Activity, private val callback: OnShareSuccess?) : UMShareListener {
        override fun onCancel(platform: SHARE_MEDIA) {

        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            Toast.makeText(activity, activity.resources.getString(R.string.shareFail), Toast.LENGTH_SHORT).show()
        }

        override fun onResult(platform: SHARE_MEDIA) {
            Toast.makeText(activity, activity.resources.getString(R.string.shareSuccess), Toast.LENGTH_SHORT).show()

            if (callback != null) {
                callback.onSuccess()
            }
        }

        override fun onStart(platform: SHARE_MEDIA) {

        }

    }

    interface OnShareSuccess {
        fun onSuccess()
    }

}
