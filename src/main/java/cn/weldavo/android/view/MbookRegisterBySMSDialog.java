/*
 * Registers by sending a text message that carries the chosen password, after checking the
 * password length. The send button registers a one-shot broadcast receiver for the SMS_SENT
 * action, passes a matching PendingIntent to SmsManager, and closes the dialog. The send outcome
 * arrives later in the receiver, which reports it to the RegisterBySMSResult callback and shows a
 * toast. The cancel button reopens the login window instead.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.view.dialog.AbsDialog;

public class MbookRegisterBySMSDialog extends AbsDialog {

	private RegisterBySMSResult smsRegisteResult;

	public interface RegisterBySMSResult{
		public void callbackForResult(boolean regResult ,boolean isUserCanceled);
	}
	public MbookRegisterBySMSDialog(Context context, final MbookReaderApplication app, final AbsDialog lastDialog, RegisterBySMSResult registeResult) {

		super(context);
		smsRegisteResult = registeResult;
		final LayoutInflater inflater = getLayoutInflater();
		mContentView = inflater.inflate(R.layout.mbook_register_by_sms, null, true);
		initContentView(0.95f, 0.95f);

		mContentView.findViewById(R.id.btnSendRegisterSMS).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				EditText txtPasswd = (EditText)mContentView.findViewById(R.id.etxRegisterPasswd);
				String loginPwd = txtPasswd.getText().toString().trim();
				// Same rule as the email form: the trimmed length must be 4 to 16.
				if(loginPwd.length() < 4 || loginPwd.length() > 16){
					app.showToastMsg("请输入4-16位数字或字母的登录密码");
					txtPasswd.requestFocus();
					return;
				}
				
				
				String SENT = "SMS_SENT";
				// Request code 0 and no flags; the Intent only carries the SMS_SENT action that
				// the receiver below filters on.
				PendingIntent sendPI = PendingIntent.getBroadcast(getContext(), 0,
						new Intent(SENT), 0);
				
				BroadcastReceiver sendReviver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// This receiver answers this one send.
						getContext().unregisterReceiver(this);
						// The platform sets this result code on the sent PendingIntent: RESULT_OK
						// means the message left the device, and any other code is treated as a
						// send failure.
						switch (getResultCode()) {
						case Activity.RESULT_OK:
							if (smsRegisteResult != null) smsRegisteResult.callbackForResult(true, false);
							cancel();
							app.showToastMsg("发送成功，请留意系统回复短信!");
							break;
						default:
							if (smsRegisteResult != null) smsRegisteResult.callbackForResult(false, false);
							app.showToastMsg("注册短信发送失败!");
							break;
						}
					}
				};
				
				// Registered before sendTextMessage so the sent broadcast cannot arrive before
				// anything is listening for it.
				getContext().registerReceiver(sendReviver, new IntentFilter(SENT));
				SmsManager sms;

				try {
					sms = SmsManager.getDefault();
					sms.sendTextMessage("12114", null, "麦壳 ZC" + loginPwd, sendPI, null);
					// Closes at once; the outcome is reported later by the receiver, not here.
					cancel();
				} catch (Exception ex) {
					ex.printStackTrace();
					app.showToastMsg("注册短信发送失败!");
					if (smsRegisteResult != null) smsRegisteResult.callbackForResult(false, false);
					cancel();
				}
			}
		});

		mContentView.findViewById(R.id.btnCancleSMSRegsiter)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Backing out sends the user back to the login window before this dialog
						// closes.
						new LoginPopupWindow(getContext(), app, 0, true, null).showLoginDialog();
						cancel();
						
					}
				});

	}

}
