// Stand-in for the Umeng share and sign-in SDK (not served by any registry): no platform app is installed, so share and auth answer with an error; only the members this app calls.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE, QZONE, SINA
}
