// Stand-in for the JMessage IM SDK (not served by any registry): a small in-process message hub with only the members this app calls.
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text
}
