/*
 * Offers next steps after a rejected login: registering by SMS, recovering the password by email,
 * or trying the login again. Each working button opens the next dialog and then closes this one.
 */
package cn.weldavo.android.view;

import android.content.Context;
import android.view.View;

import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.view.dialog.AbsDialog;

public class MbookLoginFailDialog extends AbsDialog {
	private MbookReaderApplication mApp;

	public MbookLoginFailDialog(Context context, final MbookReaderApplication app) {
		super(context);
		this.mApp = app;

		mContentView = getLayoutInflater().inflate(R.layout.mbook_login_fail,
				null, true);

		initContentView(0.95f, 0.95f);

		mContentView.findViewById(R.id.btnLoginFailTipUserRegiste)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This dialog is passed as the parent with a null result callback, so the
						// registration outcome is not handled here.
						new MbookRegisterBySMSDialog(getContext(), mApp,
								MbookLoginFailDialog.this, null).show();
						cancel();
					}
				});

		mContentView.findViewById(R.id.btnLoginFailToFindPwd)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new MbookSendLoginNameFindPwdDialog(getContext(), mApp)
								.show();
						cancel();
					}
				});

		mContentView.findViewById(R.id.btnLoginFailToDail).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

		mContentView.findViewById(R.id.btnLoginFailBackRetry)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A fresh plain login with messages on and no callback; its form is filled
						// from the saved member settings.
						new LoginPopupWindow(getContext(),
								app, 0, true, null)
								.showLoginDialog();
						cancel();
					}
				});
	}
}
