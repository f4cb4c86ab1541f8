/*
 * Shows a loading dialog in a full-height style whose only behaviour is handling the Back key.
 * When dialogKind is 0, pressing Back sends a Message carrying the stored what code to the stored
 * handler and then dismisses the dialog; any other kind only dismisses it. No content is set here,
 * because onCreate is empty.
 */
package cn.weldavo.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.weldavo.android.reader.R;

public class DataLoadingDialog extends Dialog {

    public static final int walletRegister = 2, walletLogin = 3, walletRecharge = 4, rechargeAndOrder = 5, checkOrder = 6;
    private int screenWidth;// 屏幕宽度
    private Handler handler;
    private int msgWhat;
    private TextView txt_msg;
    // 使用这个kind主要控制按返回键时是否发送需要发送广播的消息
    private int dialogKind = 0;

    /**
     * This constructor leaves dialogKind at 0, so Back notifies the given handler with the given
     * what code.
     */
    public DataLoadingDialog(Context context, int screenWidth, Handler handler, int what) {
        super(context, R.style.FullHeightDialog);
        this.screenWidth = screenWidth;
        this.handler = handler;
        this.msgWhat = what;
    }

    /**
     * No handler or message code is stored here; Back notifies a handler only when kind is 0.
     */
    public DataLoadingDialog(Context context, int screenWidth, int kind) {
        super(context, R.style.FullHeightDialog);
        this.screenWidth = screenWidth;
        this.dialogKind = kind;
    }

    /**
     * The body is empty and the superclass method is not called, so nothing is built on creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 按返回键关闭，并发送消息给调起视图
            if (dialogKind == 0) {
                Message mLoginMessage = new Message();
                mLoginMessage.what = msgWhat;
                handler.sendMessage(mLoginMessage);
            }
            this.dismiss();
            // Returning true consumes the key, so the default Back handling does not also run.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
