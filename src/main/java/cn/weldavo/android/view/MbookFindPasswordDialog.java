/*
 * Offers three ways to recover a password: sending a request by SMS, going to the email-based
 * dialog, or going back to login. Each path closes this dialog. The SMS path registers a receiver
 * for the send-status broadcast, and that receiver unregisters itself on its first delivery and
 * shows a toast with the result.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.view.View;

import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.view.dialog.AbsDialog;

public class MbookFindPasswordDialog extends AbsDialog {
	private MbookReaderApplication mApp;

	public MbookFindPasswordDialog(Context context, MbookReaderApplication app) {
		super(context);
		this.mApp = app;
		mContentView = getLayoutInflater().inflate(
				R.layout.mbook_find_password, null, true);
		initContentView(0.95f, 0.95f);

		mContentView.findViewById(R.id.btnFindPwdByMobile).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String SENT = "SMS_SENT";
						// The PendingIntent broadcasts an Intent with the SENT action, which is
						// the action the receiver's filter matches.
						PendingIntent sendPI = PendingIntent.getBroadcast(
								getContext(), 0, new Intent(SENT), 0);
						// 注册广播接收器
						getContext().registerReceiver(new BroadcastReceiver() {

							@Override
							public void onReceive(Context context,
									Intent intent) {
								// This receiver answers this one send.
								getContext().unregisterReceiver(this);
								// The result code carries the send status: RESULT_OK means
								// success, and any other code is shown as a failure.
								switch (getResultCode()) {
								case Activity.RESULT_OK:
									cancel();
									mApp.showToastMsg("找回密码短信发送成功，请留意系统回复短信!");
									break;
								default:
									mApp.showToastMsg("找回密码短信发送失败!");
									break;
								}
							}
						}, new IntentFilter(SENT));

						// 发送短信
						try {
							SmsManager sms = SmsManager.getDefault();

							sms.sendTextMessage("12114", null, "麦壳 MM",
									sendPI, null);
							cancel();
						} catch (Exception e) {
							// When sendTextMessage throws, the failure toast is shown here
							// directly.
							e.printStackTrace();
							mApp.showToastMsg("找回密码短信发送失败!");
							cancel();
						}
						cancel();
					}
				});

		mContentView.findViewById(R.id.btnFindPwdByEmail).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new MbookSendLoginNameFindPwdDialog(getContext(), mApp)
								.show();
						cancel();
					}
				});

		mContentView.findViewById(R.id.btnBackLoginOnFindPwd)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A sourceFlag of 0 and a null callback give a plain login with messages
						// shown, no fee chain and no outcome reported back.
						new LoginPopupWindow(getContext(), mApp, 0,
								true, null).showLoginDialog();
						cancel();
					}
				});
	}
}
