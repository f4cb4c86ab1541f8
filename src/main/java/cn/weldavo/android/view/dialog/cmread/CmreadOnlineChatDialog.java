/*
 * Runs an online ordering page in a dialog. Every link the WebView tries to follow goes to
 * overrideUrlLoading. Pages it does not claim are fetched off the UI thread by the chapter
 * extractor in loadUrl, checked by handleHTML, and rendered with loadContent. Order attempts run
 * on the app's task executor and report through the handler's message codes: 1 done, 2 connection
 * failure, 3 order failed, 4 insufficient balance. show builds the WebView on first use, before
 * the dialog appears.
 */
package cn.weldavo.android.view.dialog.cmread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.ChapterExtractor;
import cn.weldavo.android.doc.cmread.CmreadChapterExtractor;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.rule.BaseRegulation;
import cn.weldavo.android.rule.CmreadRegulation;
import cn.weldavo.android.utils.Encoding;
import cn.weldavo.android.view.dialog.AbsDialog;

public class CmreadOnlineChatDialog extends AbsDialog {
	protected MbookReaderApplication mApp;
	protected String mContent;
	protected Handler handler;
	protected MbookReaderActivity mActivity;
	protected ProgressDialog mPrgsDialog;
	protected BaseRegulation mRegulation;
	protected ChapterExtractor mExtractor;

	protected int mChapterIndex;
	protected long mBeginPosition;
	private int mCmreadBookNo;
	private long mCmreadChapterId;
	
	/**
	 * Leaves mApp, handler, extractor and regulation unset, so a subclass using this constructor
	 * must assign whatever its overrides read.
	 */
	public CmreadOnlineChatDialog(Context context) {
		super(context);
	}

	public CmreadOnlineChatDialog(MbookReaderActivity activity, MbookReaderApplication apps, String content,
			int cmreadBookNo, long cmreadChapterId, long beginPosition, int chapterIndex) {
		super(activity);
		mApp = apps;
		mContent = content;
		mActivity = activity;
		mChapterIndex = chapterIndex;
		mBeginPosition = beginPosition;
		mCmreadBookNo = cmreadBookNo;
		mCmreadChapterId = cmreadChapterId;
		
		mExtractor = CmreadChapterExtractor.get();
		mRegulation = CmreadRegulation.get();		
		// On code 1 the dialog closes and the reader jumps to offset 0 of mChapterIndex. Every
		// code ends by dismissing the progress dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					cancel();
					mActivity.getReadingBoard().adjustReadingProgress(0L, mChapterIndex);
					break;
				case 2:
					mApp.showToastMsg("无法连接服务器，请稍候再试");
					break;
				case 3:
					mApp.showToastMsg("订购失败，请点击重试");
					break;
				case 4:
					mApp.showToastMsg("订购失败，帐户余额不足");
					break;
				}
				mPrgsDialog.dismiss();
			}
		};
		initDialogView();
	}

	@Override
	public void show() {
		initWebView();
		super.show();
	}

	protected void initDialogView() {
		mContentView = getLayoutInflater().inflate(R.layout.reading_cmread_online_chat, null);
		initContentView(0.95f, 0.95f);
		mContentView.findViewById(R.id.btnBackToReader).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(1);
			}
		});
		mContentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * A null mPrgsDialog marks the first call, so the client, settings and initial content are
	 * applied only once.
	 */
	protected void initWebView() {
		if (mPrgsDialog == null) {
			final WebView webView = (WebView) mContentView.findViewById(R.id.cmreadWebView);
			mPrgsDialog = new ProgressDialog(getContext());
			mPrgsDialog.setMessage("正在努力处理中...");
			mPrgsDialog.setCancelable(false);
			// The progress dialog is not cancelable by default, so this listener is what lets back
			// both close it and stop the page load.
			mPrgsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.cancel();
						webView.stopLoading();
						return true;
					}
					return false;
				}
			});
			webView.getSettings().setBlockNetworkImage(true);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!overrideUrlLoading(url)) {
						loadUrl(view, url);
					}
					return true;
				}
			});
			if (mContent != null) {
				loadContent(webView, mContent);
			}
		}
	}

	protected void loadUrl(final WebView view, final String url) {
		// The progress dialog shows before the fetch and closes after it, on the UI thread. A
		// fetch exception becomes a null result and the "cannot load page" toast.
		AsyncTask<Void, Void, String> ayncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				mPrgsDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				String content = null;
				try {
					content = mExtractor.obtainChapterContent(url, mRegulation);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return content;
			}

			@Override
			protected void onPostExecute(String content) {
				mPrgsDialog.dismiss();
				if (content == null) {
					mApp.showToastMsg("程序无法加载页面");
				} else if (handleHTML(content)) {
					loadContent(view, content);
				}
			}
		};
		ayncTask.execute(new Void[] { null, null, null });
	}

	/**
	 * Using the regulation host as the base URL makes relative links and resources in the fetched
	 * HTML resolve against that site.
	 */
	protected void loadContent(final WebView view, final String content) {
		view.loadDataWithBaseURL(mRegulation.getHost(), content, "text/html", Encoding.UTF8.getName(), "about:blank");
	}

	/**
	 * Returning false means "fetch and show this page", and true means the URL has been handled or
	 * ignored. Only monthly-purchase pages return false.
	 */
	protected boolean overrideUrlLoading(final String url) {
		if (CmreadRegulation.get().isBuyMonthlyPageUrl(url)) {
			return false;
		}
		if (CmreadRegulation.get().isOrderPageUrl(url)) {
			mPrgsDialog.show();
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						String content = mExtractor.obtainChapterContent(url, CmreadRegulation.get());
						// A response that yields chapter HTML counts as a successful order: it is
						// recorded, then code 1 is sent and auto-payment starts. Other responses
						// are sorted into insufficient balance (4) or generic failure (3).
						if (mExtractor.extractChapterHtmlContent(content) != null) {
							MbookAppDAO.get().addChapterOrder(0, mCmreadBookNo, mCmreadChapterId, 1);
							handler.sendEmptyMessage(1);
							startAutoPayment();
						} else if (CmreadRegulation.get().isNotChargePageContent(content)) {
							handler.sendEmptyMessage(4);
						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(2);
					}
				}
			});
		}
		return true;
	}

	/**
	 * Returns true only when the content should be rendered. A login page hands over to the member
	 * login dialog, and a completed monthly purchase enables auto-payment and closes this dialog.
	 */
	protected boolean handleHTML(final String content) {
		if (CmreadRegulation.get().isLoginPageContent(content)) {
			mActivity.showMemberLoginDialog(mBeginPosition, mChapterIndex);
			cancel();
		} else if (CmreadRegulation.get().isBuyMonthlyDonePageContent(content)) {
			startAutoPayment();
			handler.sendEmptyMessage(1);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * The preload quantity from the reading settings is passed to the extractor before
	 * auto-payment starts, then the activity's preloader is switched over.
	 */
	protected void startAutoPayment() {
		mExtractor.updatePreloadQuantify(mApp.getReadingSetting().chapterPreloadQuantify);
		mExtractor.startAutoPayment();
		mActivity.turnPreloaderAutoPayment();
	}
}
