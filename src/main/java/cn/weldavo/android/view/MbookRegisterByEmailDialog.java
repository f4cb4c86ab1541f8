/*
 * Collects an email, password and nickname, checks them locally, then registers the account over
 * the network on a background task while a progress dialog is shown. The send button's listener
 * checks the three fields in order and stops at the first bad one; only when all pass does it show
 * the progress dialog and call EmailRegister. EmailRegister's task turns the service's integer
 * code into a toast and, on success, reports to the RegisterByEmailResult callback and closes the
 * dialog. mIsUserCanceled is set by the progress dialog's back key and read when success is
 * reported.
 */
package cn.weldavo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.utils.ViewUtil;
import cn.weldavo.android.view.dialog.AbsDialog;

public class MbookRegisterByEmailDialog extends AbsDialog {
	private MbookReaderApplication mApp;
	private NetService mNetService;

	private ProgressDialog mRegisterDialog;
	/**
	 * Set only by the progress dialog's back key and passed to the success callback as
	 * isUserCanceled.
	 */
	private boolean mIsUserCanceled;
	
	private RegisterByEmailResult emailRegisterResult;

	/**
	 * Only a successful server response calls this, always with regResult true; rejections show a
	 * toast instead.
	 */
	public interface RegisterByEmailResult{
		public void callbackForResult(boolean regResult ,boolean isUserCanceled);
	}
	public MbookRegisterByEmailDialog(Context context, final MbookReaderApplication app, final AbsDialog lastDialog, RegisterByEmailResult emailRegisterResult) {
		super(context);
		mApp = app;
		mNetService = NetService.get();
		this.emailRegisterResult = emailRegisterResult;

		final LayoutInflater inflater = getLayoutInflater();
		mContentView = inflater.inflate(R.layout.mbook_register_by_email, null, true);
		initContentView(0.95f, 0.95f);
		
		mContentView.findViewById(R.id.btnSendEmailRegister)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditText txtEmail = (EditText)mContentView.findViewById(R.id.etxRegisterEmail);
							String email = txtEmail.getText().toString().trim();
							if(!StringUtil.isEmail(email)){
								app.showToastMsg("请输入格式正确的邮箱地址");
								txtEmail.requestFocus();
								return;
							}
							
							EditText txtPasswd = (EditText)mContentView.findViewById(R.id.etxEmailRegPasswd);
							String loginPwd = txtPasswd.getText().toString().trim();
							// Only the trimmed length is checked, 4 to 16 inclusive: "abc" has
							// length 3 and is rejected, "abcd" passes.
							if(loginPwd.length() < 4 || loginPwd.length() > 16){
								app.showToastMsg("请输入4-16位数字或字母的登录密码");
								txtPasswd.requestFocus();
								return;
							}
							
							EditText txtNickname = (EditText)mContentView.findViewById(R.id.etxRegisterNickname);
							String nickmame = txtNickname.getText().toString().trim();
							// Nickname must be 1 to 8 characters after trimming, so an entry of
							// only spaces trims to length 0 and is rejected.
							if(nickmame.length() < 1 || nickmame.length() > 8){
								app.showToastMsg("请输入8个中文字符以内的昵称");
								txtNickname.requestFocus();
								return;
							}
							
							
							// Shown before the task starts, so mRegisterDialog is set by the time
							// onPostExecute dismisses it.
							showProcessDialog();
							ViewUtil.hideKeyboard(v);
							EmailRegister(email, loginPwd, nickmame);
						}
		
						
					});
		
		mContentView.findViewById(R.id.btnCancleEmailRegsiter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MbookRegisterByEmailDialog.this.cancel();
				// Also closes the dialog that opened this one, so cancelling leaves neither on
				// screen.
				lastDialog.cancel();
			}
		});
		
	}
	
	private void showProcessDialog() {
		// The last argument makes it non-cancelable, so the back key does nothing by default and
		// the key listener below handles BACK itself.
		mRegisterDialog = ProgressDialog.show(getContext(), null, "正在注册...", false, false);
		mRegisterDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Only the progress dialog closes; the registration task keeps running, and
					// its onPostExecute still shows a toast and reports this flag.
					dialog.cancel();
					mIsUserCanceled = true;
					
					result = true;
				}
				return result;
			}
		});
		
	}
	
	public void EmailRegister(final String regEmail, final String regPassword, final String regNickname) {
		 AsyncTask<String, Integer, Integer> emailRegisterTask = new AsyncTask<String, Integer, Integer>() {
				protected Integer doInBackground(String... params) {
					int result = mNetService.emailRegiste(regEmail, regPassword,regNickname);
					Log.e("===MbookRegisterByEmailDialog===", ">>>>result:::"+result);
					return result;
				}
				
				protected void onPostExecute(Integer result) {
					if (mRegisterDialog != null) {
						mRegisterDialog.cancel();
					}
					// Any code above 4 counts as success; 1 to 4 each name a specific rejection,
					// and anything else, such as 0 or a negative value, gets the generic error.
					// For example, 2 shows the already-registered toast and leaves the form open
					// for a new address.
					if(result > 4){
						if (mContentView != null) mApp.showToastMsg("注册成功!");				
						if(emailRegisterResult != null) emailRegisterResult.callbackForResult(true, mIsUserCanceled);
						MbookRegisterByEmailDialog.this.cancel();
					}else{
						if(result == 1){
							 if (mContentView != null) mApp.showToastMsg("邮箱地址格式不正确,请重新填写后,再提交注册!");
						}else if(result == 2){
							if (mContentView != null) mApp.showToastMsg("邮箱已经被注册过了,请重新填写后,再提交注册!");
						}else if(result == 3){
							if (mContentView != null) mApp.showToastMsg("昵称含有不被接受的字符,请重新填写后,再提交注册!");
						}else if(result == 4){
							if (mContentView != null) mApp.showToastMsg("昵称已经存在,请重新填写后,再提交注册!");
						}else{
							if (mContentView != null) mApp.showToastMsg("注册出现异常，请稍后再试!");
						}
					}
				}
		 };
		 emailRegisterTask.execute();
	}

	

}
