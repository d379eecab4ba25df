/*
 * Declares an empty activity that inherits all behavior from WXCallbackActivity.
 */
package com.zendarel.sharkbrowser.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity()
