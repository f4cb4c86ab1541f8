/*
 * Runs Notifier callbacks on the thread whose Looper this Handler uses: sendMessage wraps a
 * Notifier in a Message, and handleMessage casts obj back and calls onNotified().
 */
package cn.weldavo.android.event;

import android.os.Handler;
import android.os.Message;

public class MainHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        ((Notifier)msg.obj).onNotified();
    }

    public void sendMessage(Notifier notifier) {
        Message msg = Message.obtain();
        msg.obj = notifier;
        sendMessage(msg);
    }
}
