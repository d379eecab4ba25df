/*
 * Holds the custom permission name strings the app declares for push messaging, grouped in the
 * nested Push class so callers share one literal.
 */
package com.zendarel.sharkbrowser;

/** Permissions defined by this application. */
public final class SharkPermissions {
  public static final class Push {
    public static final String JPUSH_MESSAGE_PERMISSION =
        "com.zendarel.sharkbrowser.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE_PERMISSION =
        "com.zendarel.sharkbrowser.permission.MIPUSH_RECEIVE";
  }
}
