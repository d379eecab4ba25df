package com.zendarel.sharkbrowser.receiver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged

object UMmsgHandler {
    /**
     * 接受推送消息
     */
    var UmengMsgHandler: UmengMessageHandler = object : UmengMessageHandler() {
        override fun dealWithNotificationMessage(context: Context?, uMessage: UMessage?) {
            // GsonHolder.gson must be set. If it is null, the !! throws before the default
            // notification handling runs.
            logTagged("u-push", GsonHolder.gson?.toJson(uMessage)!!)
            super.dealWithNotificationMessage(context, uMessage)
        }
    }
    /**
     * 通知点击事件
     */
    var UmengClickHandler: UmengNotificationClickHandler = object : UmengNotificationClickHandler() {
        override fun openUrl(context: Context?, uMessage: UMessage?) {
            val intent = Intent(SharkApp.instance, BrowserActivity::class.java)
            val bundle = Bundle()
            // The URL may be null. BrowserActivity reads it under the "URL" key.
            bundle.putString("URL", uMessage?.url)
            intent.putExtras(bundle)
            // Assigning flags replaces any set earlier. CLEAR_TOP with SINGLE_TOP reuses an
            // existing BrowserActivity and delivers this intent to it instead of stacking a new
            // one; started from the application, it needs a task of its own.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            SharkApp.instance.startActivity(intent)
        }

        override fun openActivity(context: Context?, uMessage: UMessage?) {
            super.openActivity(context, uMessage)
        }

        override fun launchApp(context: Context?, uMessage: UMessage?) {
            super.launchApp(context, uMessage)
        }
    }

}
