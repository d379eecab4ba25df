// Stand-in for the JMessage IM SDK (not served by any registry): a small in-process message hub with only the members this app calls.
package cn.jpush.im.android.api;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

public final class JMessageClient {
    private static final List<Object> RECEIVERS = new CopyOnWriteArrayList<>();

    private JMessageClient() {
    }

    /** There is no server: every login succeeds (code 0), answered later on the main thread. */
    public static void login(String userName, String password, BasicCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, "Success"));
    }

    public static void setNotificationFlag(int flag) {
    }

    public static void registerEventReceiver(Object receiver) {
        RECEIVERS.add(receiver);
    }

    /** Delivers the message to every registered receiver's public onEvent(MessageEvent), on the caller's thread. */
    public static void sendMessage(Message message) {
        MessageEvent event = new MessageEvent(message);
        for (Object receiver : RECEIVERS) {
            Method onEvent;
            try {
                onEvent = receiver.getClass().getMethod("onEvent", MessageEvent.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                onEvent.invoke(receiver, event);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
