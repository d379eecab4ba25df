// Stand-in for the JMessage IM SDK (not served by any registry): a small in-process message hub with only the members this app calls.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;

public class Message {
    private final TextContent content;

    public Message(TextContent content) {
        this.content = content;
    }

    public ContentType getContentType() {
        return ContentType.text;
    }

    public Object getContent() {
        return content;
    }
}
