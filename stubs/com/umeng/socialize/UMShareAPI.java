// Stand-in for the Umeng share and sign-in SDK (not served by any registry): QQ and WeChat count as installed and sign in with a local account of this device; share answers with an error; only the members this app calls.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.WEIXIN;
    }

    /** Signs in with the device's own account on that platform, answered later on the main thread. */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (!isInstall(activity, platform)) {
            listener.onError(platform, 2, new IllegalStateException(platform + " is not installed"));
            return;
        }
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = platform.name().toLowerCase() + "-" + (device == null ? "device" : device);
        Map<String, String> info = new HashMap<>();
        info.put("uid", id);
        info.put("openid", id);
        info.put("unionid", id);
        info.put("name", (platform == SHARE_MEDIA.QQ ? "QQ" : "微信") + "用户");
        info.put("iconurl", "");
        info.put("gender", "");
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(platform, 2, info));
    }

    /** Nothing is kept by the platform, so there is nothing to revoke. */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener != null) {
            listener.onComplete(platform, 0, new HashMap<>());
        }
    }
}
