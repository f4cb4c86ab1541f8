/*
 * Lets the user set a new login password by sending it as a text message to a fixed number, then
 * reports whether the send succeeded. On submit, only the length is checked. A one-time receiver
 * for the "SMS_SENT" action is registered, and the message is sent with a PendingIntent that
 * broadcasts that same action. The receiver removes itself and closes the dialog on RESULT_OK;
 * otherwise it shows a failure toast. The other two buttons close this dialog, and the close
 * button also cancels the dialog passed in as lastDialog.
 */
package cn.weldavo.android.view.dialog;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

public class CmreadForgotPasswordDialog extends AbsDialog {

    int newUser = 0, oldUser = 1;

    /*
     * 忘记密码窗口：以短信提交新密码，并监听短信是否发送成功
     */
    public CmreadForgotPasswordDialog(final Context ctx, final MbookReaderApplication app, final AbsDialog lastDialog) {
        super(ctx);
        // The view must be in place before initContentView runs, because that call installs it at
        // 95% of both display sides.
        mContentView = getLayoutInflater().inflate(R.layout.cmread_forgot_password_dialog, null, true);
        initContentView(0.95f, 0.95f);
        mContentView.findViewById(R.id.btnSubmitNewPassword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText txtPasswd = (EditText) mContentView.findViewById(R.id.etxNewPasswd);
                String loginPwd = txtPasswd.getText().toString();
                // Only the length is checked: "abc" (3 characters) is rejected, while "abcd" and
                // "abcd1234" (4 and 8 characters) pass.
                if (loginPwd.length() >= 4 && loginPwd.length() <= 8) {
                    String SENT = "SMS_SENT";
                    // The PendingIntent broadcasts an Intent with the SENT action, which matches
                    // the filter registered below; this is how the send result reaches the
                    // receiver.
                    PendingIntent sendPI = PendingIntent.getBroadcast(getContext(), 0, new Intent(SENT), 0);
                    // A new receiver is registered on every valid submit; it unregisters itself
                    // once a send result reaches it.
                    getContext().registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            getContext().unregisterReceiver(this);
                            // The result code set by the SMS send is read here: RESULT_OK closes
                            // the dialog, and every other code counts as a failure.
                            switch (getResultCode()) {
                                case Activity.RESULT_OK:
                                    cancel();
                                    app.showToastMsg("发送成功，请留意系统回复短信");
                                    break;
                                default:
                                    app.showToastMsg("发送失败");
                                    break;
                            }
                        }

                    }, new IntentFilter(SENT));
                    try {
                        SmsManager sms = SmsManager.getDefault();
                        sms.sendTextMessage("106580808", null, loginPwd, sendPI, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        app.showToastMsg("发送失败");
                    }
                } else {
                    app.showToastMsg("请输入4-8位数字或字母的登录密码");
                    txtPasswd.requestFocus();
                }
            }
        });
        mContentView.findViewById(R.id.btnReturnToLogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        mContentView.findViewById(R.id.btnCloseSignPop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close also cancels the dialog that opened this one, so lastDialog must be
                // non-null when this button is used.
                cancel();
                lastDialog.cancel();
            }
        });
    }
}
