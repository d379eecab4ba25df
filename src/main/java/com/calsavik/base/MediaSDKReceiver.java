/*
 * Logs the current network type from NetworkUtils.getNetworkType at verbose level each time a
 * broadcast it is registered for arrives.
 */
package com.calsavik.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsavik.base.utils.NetworkUtils;
import com.calsavik.ext.LogExtKt;

public class MediaSDKReceiver extends BroadcastReceiver {

    public MediaSDKReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //获取当前网络类型名称
      LogExtKt.logVerbose("Current Network:"+NetworkUtils.getNetworkType(context));
    }
}
