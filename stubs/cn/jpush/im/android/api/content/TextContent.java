// Stand-in for the JMessage IM SDK (not served by any registry): a small in-process message hub with only the members this app calls.
package cn.jpush.im.android.api.content;

import java.util.HashMap;
import java.util.Map;

public class TextContent {
    private final Map<String, String> stringExtras = new HashMap<>();

    public void setStringExtra(String key, String value) {
        stringExtras.put(key, value);
    }

    public String getStringExtra(String key) {
        return stringExtras.get(key);
    }

    public Map<String, String> getStringExtras() {
        return stringExtras;
    }
}
