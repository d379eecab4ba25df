// Stand-in for com.android.baselib (private library, not served by any registry): only what this app calls.
package com.android.baselib.log;

import android.util.Log;

public class LogUtils {

  private LogUtils() {}

  public static void log(String tag, String msg) {
    Log.d(tag, String.valueOf(msg));
  }
}
