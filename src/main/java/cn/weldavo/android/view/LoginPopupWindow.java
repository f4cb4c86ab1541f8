/*
 * Logs a user in from saved or typed credentials and reports the outcome through a LoginResult
 * callback. showLoginDialog is the entry point: with no network it goes straight to failure
 * handling, with no current user it either retries the saved credentials or shows the form, and
 * with a user already present it only moves on to fee login. Login runs the network call on an
 * AsyncTask and maps the reply to a code: on success it saves the credentials, and on failure
 * handleLoginFailure clears the user and may show the form again. When sourceFlag is positive, the
 * caller's callback is kept for the fee dialogs and a wrapper takes its place here.
 */
package cn.weldavo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.ViewUtil;
import cn.weldavo.android.view.dialog.AbsDialog;

import java.io.File;

import org.apache.http.client.methods.HttpGet;

public class LoginPopupWindow extends AbsDialog {
	public interface LoginResult {
		public void callbackForResult(boolean result, boolean isUserCanceled);
	}

	private LoginResult mLoginResult;
	private LoginResult mFeeLoginResult;
	private NetService mNetService;
	private ProgressDialog mSignDialog;
	private boolean mIsDisplayLogin;
	private String loginAccount;
	private String loginPassword;
	private MbookReaderApplication mApp;
	/**
	 * Set only by the back key on the progress dialog and never reset here; it is passed to every
	 * callback and stops the form or the fail dialog from reappearing.
	 */
	private boolean mIsUserCanceled;
	/**
	 * A positive value turns on the fee-login chain and keys the fee-account lookup in feeLogin.
	 */
	private int mSourceFlag;
	
	public LoginPopupWindow(Context ctx,
			MbookReaderApplication app,
			int sourceFlag,
			boolean isDisplayLogin,
			LoginResult loginResult) {
		super(ctx);
		mApp = app;
		mNetService = NetService.get();
		mIsDisplayLogin = isDisplayLogin;
		mSourceFlag = sourceFlag;
		
		if (mSourceFlag > 0) {
			mFeeLoginResult = loginResult;
			// Only a success the user did not cancel moves on to fee login; any other outcome ends
			// here without reaching mFeeLoginResult.
			mLoginResult = new LoginResult() {

				@Override
				public void callbackForResult(boolean result,
						boolean isUserCanceled) {
					if (result && !isUserCanceled) {
						feeLogin();
					}
				}
			};
		} else {
			mLoginResult = loginResult;
		}
	}

	public void showLoginDialog() {
		if (!mNetService.isNetworkAvailable()) {
			if (mIsDisplayLogin)
				mApp.showToastMsg("网络已关闭，请开启网络再试");
			// Passing true means the form is shown again after the network toast, as long as
			// messages are displayed and the user has not cancelled.
			handleLoginFailure(true);
		} else if (mApp.getUserInfo() == null) {
			if (mApp.getMemberSetting().isAutoSignIn) {
				// Auto sign-in reuses the saved credentials without showing the form; a failure
				// clears isAutoSignIn, so the next call shows the form instead.
				Login(mApp.getMemberSetting().saveMemberName,
						mApp.getMemberSetting().saveMemberPasswd);
			} else {
				show();
			}
		} else {
			// With sourceFlag 0, a user who is already logged in gets no dialog and no callback.
			if (mSourceFlag > 0) {
				feeLogin();
			}
		}
	}

	private void initLoginDialog() {
		// The view is inflated only once, so showing the dialog again keeps the same fields, and
		// the saved credentials are filled in only on the first show.
		if (mContentView == null) {
			mContentView = getLayoutInflater().inflate(
					R.layout.mbook_login_view, null, true);

			initContentView(0.95f, ViewGroup.LayoutParams.WRAP_CONTENT);

			mContentView.findViewById(R.id.btnMbookRegister)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// This dialog is passed as the parent along with smsRegisterResult,
							// then closed.
							new MbookRegisterBySMSDialog(getContext(), mApp,
									LoginPopupWindow.this, smsRegisterResult).show();
							cancel();
						}
					});

			((EditText) mContentView.findViewById(R.id.etxMbookLoginAccount))
					.setText(mApp.getMemberSetting().saveMemberName);
			((EditText) mContentView.findViewById(R.id.etxMbookLoginPasswd))
					.setText(mApp.getMemberSetting().saveMemberPasswd);

			mContentView.findViewById(R.id.btnMbookLogin).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 帐号
							EditText txtLoginAccount = (EditText) mContentView
									.findViewById(R.id.etxMbookLoginAccount);
							loginAccount = txtLoginAccount.getText().toString();

							// The account only has to be non-empty.
							if (loginAccount.length() < 1) {
								mApp.showToastMsg("请输入有效的手机号/会员号/邮箱");
								txtLoginAccount.requestFocus();
							} else {

								// 密码
								EditText txtLoginPasswd = (EditText) mContentView
										.findViewById(R.id.etxMbookLoginPasswd);
								loginPassword = txtLoginPasswd.getText()
										.toString();

								// The bounds are inclusive: a 3-character password is rejected and
								// a 16-character one is accepted. Only the length is checked, not
								// the character types named in the message.
								if (loginPassword.length() < 4
										|| loginPassword.length() > 16) {
									mApp.showToastMsg("请输入4-16位数字或字母的登录密码");
									txtLoginPasswd.requestFocus();
								} else {
									ViewUtil.hideKeyboard(v);
									Login(loginAccount, loginPassword);
								}

							}

						}
					});

			mContentView.findViewById(R.id.btnCancleMbookLogin)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							cancel();
						}
					});

			mContentView.findViewById(R.id.btnForgotPassword)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new MbookSendLoginNameFindPwdDialog(getContext(),
									mApp).show();
							cancel();
						}
					});
		}
	}

	@Override
	public void show() {
		initLoginDialog();
		super.show();
	}
	// 用户注册结果
		MbookRegisterBySMSDialog.RegisterBySMSResult smsRegisterResult = new MbookRegisterBySMSDialog.RegisterBySMSResult() {
			@Override
			public void callbackForResult(boolean result, boolean isUserCanceled) {
				// When SMS registration fails and the user did not cancel, email registration is
				// offered as the fallback.
				if (!result && !isUserCanceled) {
					new MbookRegisterByEmailDialog(getContext(), mApp,
							LoginPopupWindow.this, emailRegisterResult).show();
				}
			}

		};

		MbookRegisterByEmailDialog.RegisterByEmailResult emailRegisterResult = new MbookRegisterByEmailDialog.RegisterByEmailResult() {

			@Override
			public void callbackForResult(boolean result,
					boolean isUserCanceled) {
			}
		};
	/**
	 * Does nothing when messages are hidden, so mSignDialog stays null in that mode. The progress
	 * dialog is created once and cannot be cancelled by touch, and later calls just show it again.
	 */
	private void showProcessDialog() {
		if (mIsDisplayLogin) {
			if (mSignDialog == null) {
				mSignDialog = ProgressDialog.show(getContext(), null, "正在登录...",
						false, false);
				mSignDialog
						.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								boolean result = true;
								// The back key is consumed and marks the login as cancelled by the
								// user; any other key returns false so it is handled normally.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									mIsUserCanceled = true;
									dialog.cancel();
								} else {
									result = false;
								}
								return result;
							}
						});
			} else {
				mSignDialog.show();
			}
		}
	}

	private void Login(final String loginAccount, final String loginPassword) {
		AsyncTask<Void, Void, Integer> ayncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				showProcessDialog();
			}

			@Override
			protected Integer doInBackground(Void... params) {

				Integer result;
				MbookCmreadProtobuf.UserInfo userInfo = mNetService.userLogin(loginAccount,
						loginPassword);

				// Result codes: 2 means no reply, 1 means accepted, 3 means rejected. For example,
				// a reply with result 1 but userNo 0 falls to code 3.
				if (userInfo == null) {
					result = 2;
				} else if (userInfo.getResult() == 1 && userInfo.getUserNo() > 0) {
					if (userInfo.getPortraitUrl() != null) {// 下载头像
						// The portrait is saved to one fixed file name in the head-portrait
						// directory.
						File file = new File(Paths.getHeadPortraitDirectory()
								.getPath() + "/HeadPortrait.jpg");
						mNetService.downloadFileByUrl(new HttpGet(),
								userInfo.getPortraitUrl(), file, null);
					}
					// The user is set here in the background, so it is already in place when
					// onPostExecute calls back.
					mApp.setUser(userInfo.toBuilder());
					result = 1;
				} else {
					result = 3;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (mSignDialog != null)
					mSignDialog.dismiss();

				switch (result) {
				case 1:
					// The flag and credentials are updated both in memory and in settings, so
					// later showLoginDialog calls take the auto sign-in path.
					mApp.getMemberSetting().isAutoSignIn = true;
					mApp.getMemberSetting().saveMemberName = loginAccount;
					mApp.getMemberSetting().saveMemberPasswd = loginPassword;

					mApp.putBooleanSetting("isAutoSignIn",
							mApp.getMemberSetting().isAutoSignIn);
					mApp.putStringSetting("saveMemberName",
							mApp.getMemberSetting().saveMemberName);
					mApp.putStringSetting("saveMemberPasswd",
							mApp.getMemberSetting().saveMemberPasswd);

					if (mLoginResult != null) {
						// In fee mode the wrapper callback starts feeLogin here, before this
						// dialog is cancelled.
						mLoginResult.callbackForResult(true, mIsUserCanceled);
					}

					if (mIsDisplayLogin) {
						mApp.showToastMsg("登录成功");
					}
					LoginPopupWindow.this.cancel();
					break;
				case 2:
					if (mIsDisplayLogin) {
						mApp.showToastMsg("登录未完成，请稍候再试");
					}
					handleLoginFailure(true);
					break;
				case 3:
					if (mIsDisplayLogin) {
						mApp.showToastMsg("登录失败，请检查账号及密码是否正确");
					}
					// Passing false stops the form from reappearing; the fail dialog is shown in
					// its place when messages are on and the user has not cancelled.
					handleLoginFailure(false);
					if (mIsDisplayLogin && !mIsUserCanceled) {
						new MbookLoginFailDialog(getContext(), mApp).show();
						LoginPopupWindow.this.cancel();
					}
					break;
				default:
					break;
				}
			}

		};
		// doInBackground ignores these parameters.
		ayncTask.execute(new Void[] { null, null, null });
	}

	private void feeLogin() {
		// Whether a fee account is stored for this source decides between the fee login dialog and
		// setting up a fee password.
		if (MbookAppDAO.get().getSpFeeAccount(mSourceFlag) != null) {
			new FeeLoginPopupWindow(getContext(), mApp, mSourceFlag,
					mFeeLoginResult).showLoginDialog();
		} else {
			new FeePasswordSettingPopupWindow(getContext(), mApp, mSourceFlag,
					mFeeLoginResult).show();
		}
	}
	
	private void handleLoginFailure(boolean showLoginAgain) {
		mApp.setUser(null);
		// Only the in-memory flag is cleared here, not the stored setting.
		mApp.getMemberSetting().isAutoSignIn = false;
		
		if (mLoginResult != null) {
			mLoginResult.callbackForResult(false, mIsUserCanceled);
		}
		
		if (showLoginAgain && mIsDisplayLogin && !mIsUserCanceled) {
			show();
		}
	}
}
