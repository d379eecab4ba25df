/*
 * Handles a tapped push notification: it reads the payload from the intent's "body" extra and
 * takes the "url" field from the payload's nested "body" object. It then opens BrowserActivity
 * with that URL under the "URL" key and finishes itself.
 */
package com.zendarel.sharkbrowser.activity.thirdparty_push

import android.content.Intent
import android.os.Bundle
import com.umeng.message.UmengNotifyClickActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.calsavik.ext.logTagged
import org.json.JSONObject

class ThirdpartyPushActivity : UmengNotifyClickActivity() {
    override fun onMessage(intent: Intent?) {
        super.onMessage(intent)
        val stringExtra = intent?.getStringExtra(
            "body")
        logTagged("u-push", "thirdparty received：$stringExtra")
        // Any exception during parsing yields an empty string, so the browser is still opened.
        val js = try {
            val jsonObject = JSONObject(stringExtra).getJSONObject("body")
            val dataStr = jsonObject.getString("url")
            dataStr
        } catch (e: Exception) {
            ""
        }
        val homeIntent = Intent(this, BrowserActivity::class.java)
        val b = Bundle()
        b.putString("URL", js)
        homeIntent.putExtras(b)
        // CLEAR_TOP combined with SINGLE_TOP reuses an existing BrowserActivity instead of
        // stacking a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(homeIntent)
        finish()
    }
}
