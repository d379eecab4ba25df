// Stand-in for the LiteSuits common library (not served by any registry): only what this app calls.
package com.litesuits.common.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {

  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private HandlerUtil() {}

  /** Runs r on the main thread: now when already there, else posted. */
  public static void runOnUiThread(Runnable r) {
    if (Looper.myLooper() == Looper.getMainLooper()) r.run();
    else MAIN.post(r);
  }
}
