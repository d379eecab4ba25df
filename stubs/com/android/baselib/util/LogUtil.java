// Stand-in for com.android.baselib (private library, not served by any registry): only what this app calls.
package com.android.baselib.util;

import android.util.Log;

public class LogUtil {

  private static final String TAG = "LogUtil";

  private LogUtil() {}

  public static void log(String msg) {
    Log.d(TAG, String.valueOf(msg));
  }
}
