/*
 * Hosts a registration page in a web view dialog on top of a login dialog, and sends check-code
 * submissions through the shared chapter extractor on the loading task executor. The background
 * task reports back through a Handler by message code: 1 for a reply containing "成功" (success), 3
 * for any other reply, and 2 for an exception. The handler then closes the progress dialog, shows
 * a toast, and closes this dialog only on success.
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

public class UnicomRegisterDialog extends UnicomOnlineChatDialog {

	private UnicomChapterExtractor mExtractor;
	private Button btnBackToLogin;

	/**
	 * The back-to-login button closes only this dialog and leaves loginDialog as it is, while the
	 * cancel button closes both.
	 */
	public UnicomRegisterDialog(Context context, MbookReaderApplication apps, final AbsDialog loginDialog) {
		super(context);
		mApp = apps;
		mExtractor = UnicomChapterExtractor.get();

		mContentView = getLayoutInflater().inflate(R.layout.reading_cmread_online_chat, null);
		initContentView(0.95f, 0.95f);
		btnBackToLogin = (Button) mContentView.findViewById(R.id.btnBackToReader);
		btnBackToLogin.setText("返回登录");
		btnBackToLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		mContentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginDialog.cancel();
				cancel();
			}
		});
	}

	/**
	 * Runs on the thread that created the dialog, so the worker thread reaches the UI only through
	 * these message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mPrgsDialog.dismiss();
			switch (msg.what) {
			case 1:
				mApp.showToastMsg("注册成功！");
				cancel();
				break;
			case 2:
				mApp.showToastMsg("无法连接服务器，请稍候再试");
				break;
			case 3:
				mApp.showToastMsg("未完成注册，请点击重试");
				break;
			}
			if (mPrgsDialog.isShowing()) {
				mPrgsDialog.dismiss();
			}
		}
	};

	/**
	 * Claims every URL except code-page requests, including URLs that match neither pattern.
	 */
	@Override
	protected boolean overrideUrlLoading(final String url) {
		if (url.contains("/pages/code.action")) {
			return false;
		}
		// Check-code submissions are fetched by the extractor instead, and only there: the code
		// is good for one submission, so true keeps the WebView from loading them too.
		if (url.contains("/pages/checkcode.action")) {
			mPrgsDialog.show();
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {

				@Override
				public void run() {
					try {
						// A null reply would throw when contains is called, and the catch turns
						// that into message 2, the connection-failure toast.
						String content = mExtractor.obtainChapterContent(url, UnicomRegulation.get());
						if (content.contains("成功")) {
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
		return true;
	}

	protected void setSiteCookie() {
	}

	/**
	 * Back first steps through the web view's history, and it reaches the dialog's normal back
	 * handling only when there is no history or no web view.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView mWebView = (WebView) mContentView.findViewById(R.id.cmreadWebView);
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
