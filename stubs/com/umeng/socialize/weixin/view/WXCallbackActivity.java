// Stand-in for the Umeng share and sign-in SDK (not served by any registry): QQ and WeChat count as installed and sign in with a local account of this device; share answers with an error; only the members this app calls.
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
