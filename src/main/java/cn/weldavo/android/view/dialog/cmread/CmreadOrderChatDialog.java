/*
 * Runs a monthly-order page that opens only after a successful login. show opens a login popup,
 * and its callback shows the dialog and loads the order URL. Pages are judged in handleHTML: a
 * login page reopens the popup, while a completed-order page shows a toast and closes everything.
 * This constructor leaves handler and mActivity unset, and the overrides here replace every base
 * method that reads them.
 */
package cn.weldavo.android.view.dialog.cmread;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import cn.weldavo.android.doc.cmread.CmreadChapterExtractor;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.rule.CmreadRegulation;
import cn.weldavo.android.view.LoginPopupWindow;

public class CmreadOrderChatDialog extends CmreadOnlineChatDialog {
	private String mUrl;

	public CmreadOrderChatDialog(Context context, MbookReaderApplication apps, String url) {
		super(context);
		mUrl = url;
		mApp = apps;
		mExtractor = CmreadChapterExtractor.get();
		mRegulation = CmreadRegulation.get();
		initDialogView();
	}

	@Override
	protected void initDialogView() {
		mContentView = getLayoutInflater().inflate(R.layout.reading_cmread_online_chat, null);
		initContentView(0.95f, 0.9f);
		mContentView.findViewById(R.id.btnBackToReader).setVisibility(View.GONE);
		mContentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	public void show() {
		showLoginWindow();
	}

	@Override
	protected void loadContent(final WebView view, final String content) {
		super.loadContent(view, content);
		view.reload();
	}

	/**
	 * Only monthly-purchase pages are fetched, and every other link is ignored, so the base
	 * class's order-page branch is never reached.
	 */
	@Override
	protected boolean overrideUrlLoading(final String url) {
		if (CmreadRegulation.get().isBuyMonthlyPageUrl(url)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean handleHTML(final String content) {
		if (CmreadRegulation.get().isLoginPageContent(content)) {
			showLoginWindow();
			dismiss();
		} else if (CmreadRegulation.get().isBuyMonthlyDonePageContent(content) || content.contains("已订购") && content.contains("免费")) {
			mApp.showToastMsg("包月订购成功");
			mPrgsDialog.cancel();
			cancel();
		} else {
			return true;
		}
		return false;
	}

	private void showLoginWindow() {
		new LoginPopupWindow(getContext(), mApp, 1, true, new LoginPopupWindow.LoginResult() {
			@Override
			public void callbackForResult(boolean result, boolean isUserCanceled) {
				if (result && !isUserCanceled) {
					// Calls the base show, which builds the WebView before displaying, rather than
					// this class's show, which would only open the login popup again.
					CmreadOrderChatDialog.super.show();
					loadUrl((WebView) mContentView.findViewById(R.id.cmreadWebView), mUrl);
				}
			}
		}).showLoginDialog();
	}
}
