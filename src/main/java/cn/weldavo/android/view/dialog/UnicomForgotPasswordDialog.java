/*
 * Shows a password-reset web page in the online chat dialog layout, opened over a login dialog.
 * overrideUrlLoading catches the reset submission, fetches it on the app's loading executor and
 * sends a code to handler. The handler dismisses the progress dialog, shows a toast and closes
 * this dialog on success. The back key steps back through web history before closing.
 */
package cn.weldavo.android.view.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cn.weldavo.android.doc.unicom.UnicomChapterExtractor;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.rule.UnicomRegulation;

public class UnicomForgotPasswordDialog extends UnicomOnlineChatDialog {

	private UnicomChapterExtractor mExtractor;
	private Button btnBackToLogin;

	public UnicomForgotPasswordDialog(Context ctx, MbookReaderApplication apps, final AbsDialog loginDialog) {
		super(ctx);
		mApp = apps;
		mExtractor = UnicomChapterExtractor.get();
		mContentView = getLayoutInflater().inflate(R.layout.reading_cmread_online_chat, null);
		initContentView(0.95f, 0.95f);

		// The layout's back button is relabelled to return to the login dialog, and it closes only
		// this one.
		btnBackToLogin = (Button) mContentView.findViewById(R.id.btnBackToReader);
		btnBackToLogin.setText("返回登录");
		btnBackToLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				cancel();
			}
		});

		mContentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Cancel closes the login dialog as well as this one.
				loginDialog.cancel();
				cancel();
			}
		});
	}

	/**
	 * Left empty, so no site cookie is set for this page.
	 */
	protected void setSiteCookie() {
	}

	protected boolean overrideUrlLoading(final String url) {
		if (url.contains("/pages/getPass.action")) {
			mPrgsDialog.show();
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						String content = mExtractor.obtainChapterContent(url, UnicomRegulation.get());
						// The reply text decides the code: the expected phrase gives 1, any other
						// page 3, and an exception 2.
						if (content.contains("新密码将发送至您的注册手机号")) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(2);
						e.printStackTrace();
					}
				}
			});
			return true;
		}
		// Every URL returns true, including those not matched above.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView mWebView = (WebView) mContentView.findViewById(R.id.cmreadWebView);
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * dialog and handles messages there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mPrgsDialog.dismiss();
			switch (msg.what) {
				case 1:
					mApp.showToastMsg("新密码将发送至您的手机,请注意及时查收");
					cancel();
					break;
				case 2:
					mApp.showToastMsg("无法连接服务器，请稍候再试");
					break;
				case 3:
					mApp.showToastMsg("您的手机号还没有注册");
					break;
			}
			if (mPrgsDialog.isShowing()) {
				mPrgsDialog.dismiss();
			}
		}
	};
}
