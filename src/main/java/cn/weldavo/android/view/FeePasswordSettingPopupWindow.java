package cn.weldavo.android.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.view.dialog.AbsDialog;
import cn.weldavo.android.view.dialog.CmreadForgotPasswordDialog;
import cn.weldavo.android.view.dialog.UnicomForgotPasswordDialog;
import cn.weldavo.android.view.dialog.UnicomRegisterDialog;

/**
 * Sets or resets the reading password of the carrier account (source 1 China Mobile, 3 China
 * Unicom), opened when no account is stored yet or from the fee login's "forgot password". China
 * Mobile takes the new password by SMS (CmreadForgotPasswordDialog); China Unicom registers or
 * resends the password on its own pages. Afterwards the user signs in through FeeLoginPopupWindow,
 * which reports to the LoginResult.
 */
public class FeePasswordSettingPopupWindow extends AbsDialog {

	private MbookReaderApplication mApp;
	private int mSourceFlag;
	private LoginPopupWindow.LoginResult mLoginResult;

	public FeePasswordSettingPopupWindow(Context context, MbookReaderApplication app, int sourceFlag,
			LoginPopupWindow.LoginResult loginResult) {
		super(context);
		mApp = app;
		mSourceFlag = sourceFlag;
		mLoginResult = loginResult;
	}

	private void initDialog() {
		// The content is built once and reused by later show calls. The tip text and button label
		// therefore reflect the account state at the first show.
		if (mContentView != null) {
			return;
		}
		mContentView = getLayoutInflater().inflate(R.layout.sp_fee_account_registe, null, true);
		initContentView(1f, 1f);
		TextView tip = (TextView) mContentView.findViewById(R.id.tipInfoFeeAccountSetting);
		Button submit = (Button) mContentView.findViewById(R.id.btnSubmitRegFeePassword);
		// A stored account means the user has a password already and is here to reset it.
		final boolean hasAccount = MbookAppDAO.get().getSpFeeAccount(mSourceFlag) != null;
		if (mSourceFlag == 1) {
			tip.setText("中国移动手机阅读：新用户设置密码、老用户重置密码，都以短信将4-8位新密码发送到106580808，"
					+ "收到系统回复短信后，即可用本机号码和新密码登录。");
		} else if (mSourceFlag == 3) {
			tip.setText("中国联通手机阅读：请在联通阅读页面" + (hasAccount ? "找回密码" : "注册账号")
					+ "，完成后用手机号和密码登录。");
			submit.setText(hasAccount ? "找回密码" : "注册账号");
		} else {
			tip.setText("该书城的账号暂不支持在此设置密码。");
			submit.setVisibility(View.GONE);
		}
		// For sources other than 1 and 3 the button is hidden, so the else branches are reached
		// only for source 3.
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSourceFlag == 1) {
					new CmreadForgotPasswordDialog(getContext(), mApp, FeePasswordSettingPopupWindow.this).show();
				} else if (hasAccount) {
					new UnicomForgotPasswordDialog(getContext(), mApp, FeePasswordSettingPopupWindow.this).show();
				} else {
					new UnicomRegisterDialog(getContext(), mApp, FeePasswordSettingPopupWindow.this).show();
				}
			}
		});
		mContentView.findViewById(R.id.btnShowFeeAccountLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This window closes before the login window opens. The same source flag and
				// LoginResult pass on to the login window.
				cancel();
				new FeeLoginPopupWindow(getContext(), mApp, mSourceFlag, mLoginResult).show();
			}
		});
		mContentView.findViewById(R.id.btnSPFeeAccountRegisteCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	public void show() {
		// The content must exist before super.show, so the dialog never appears empty.
		initDialog();
		super.show();
	}
}
