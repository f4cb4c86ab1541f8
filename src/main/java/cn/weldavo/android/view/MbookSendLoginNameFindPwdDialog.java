/*
 * Checks that the typed login name is an email address and, if so, runs ResetLoginPwdByEmail. That
 * task shows a progress dialog, asks NetService for a password reset in the background, then
 * dismisses the progress dialog and shows a toast with the result. A successful reset closes this
 * dialog; a failure keeps it open for another try. The cancel button returns to the login window.
 */
package cn.weldavo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.view.dialog.AbsDialog;

/**
 * 用于输入登录名,以便将新密码发到对应的邮箱
 *
 */
public class MbookSendLoginNameFindPwdDialog extends AbsDialog {

	private EditText txtFillLoginName;
	private MbookReaderApplication mApp;
	private NetService mNetService;
	
	/**
	 * Created by showProcessDialog in onPreExecute and cancelled in onPostExecute.
	 */
	private ProgressDialog mSendingDialog;
	
	public MbookSendLoginNameFindPwdDialog(Context context, final MbookReaderApplication app) {
		super(context);
		mApp = app;
		mNetService = NetService.get();

		final LayoutInflater inflater = getLayoutInflater();
		mContentView = inflater.inflate(R.layout.mbook_input_loginname_to_find_pwd, null, true);
		initContentView(0.95f, 0.95f);

		txtFillLoginName = (EditText)mContentView.findViewById(R.id.etxFillLoginNameGetPwd);
		mContentView.findViewById(R.id.btnCancleFillToFindPwd).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new LoginPopupWindow(getContext(), mApp, 0, true, null ).showLoginDialog();
						cancel();
					}
				});
		mContentView.findViewById(R.id.btnSendLoginNameFindPwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loginName = txtFillLoginName.getText().toString().trim();
				boolean isEmailValid = StringUtil.isEmail(loginName);
				// An invalid address never starts the task; focus goes back to the field.
				if(isEmailValid){
					new ResetLoginPwdByEmail().execute(loginName);
					
				}else{
					txtFillLoginName.requestFocus();
					mApp.showToastMsg("请输入格式正确的邮箱地址!");
				}
				
			}
		});
	}
	/**
	 * Takes the login name as its single parameter; the service's boolean decides which toast is
	 * shown.
	 */
	class ResetLoginPwdByEmail extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			showProcessDialog();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return mNetService.emailResetPassword(params[0].trim());	
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mSendingDialog != null) mSendingDialog.cancel();
			if(result){
				mApp.showToastMsg("已经将新密码发送到你的邮箱中，请查收!");
				MbookSendLoginNameFindPwdDialog.this.cancel();
			}else{
				// Any false from emailResetPassword is shown as an unknown email account, and the
				// dialog stays open.
				mApp.showToastMsg("邮箱账号不存在，请检查你输入的邮箱地址!");
			}
		}
		
	}

	private void showProcessDialog() {
		// Non-cancelable by default, so the key listener handles BACK; closing it that way does
		// not stop the reset request, whose toast still appears.
		mSendingDialog = ProgressDialog.show(getContext(), null, "正在发送...", false, false);
		mSendingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
					result = true;
				}
				return result;
			}
		});
		
	}
}
