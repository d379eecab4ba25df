// Stand-in for the Umeng share and sign-in SDK (not served by any registry): no platform app is installed, so share and auth answer with an error; only the members this app calls.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/** WeChat never calls back here; the screen closes at once. */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
