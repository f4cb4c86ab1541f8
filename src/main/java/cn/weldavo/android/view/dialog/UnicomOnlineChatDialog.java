/*
 * Runs the purchase flow of the online chat dialog with UnicomChapterExtractor and
 * UnicomRegulation. overrideUrlLoading intercepts purchase links, places the order on the app's
 * loading executor and reports through handler. Code 1 closes the dialog and moves the reading
 * board to the saved position and chapter, 2 reports a connection error, and 3 an unfinished
 * order. handleHTML sends the user to member login when a page asks for it.
 */
package cn.weldavo.android.view.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.weldavo.android.doc.unicom.UnicomChapterExtractor;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.rule.UnicomRegulation;
import cn.weldavo.android.view.dialog.cmread.CmreadOnlineChatDialog;

public class UnicomOnlineChatDialog extends CmreadOnlineChatDialog {

	/**
	 * Sets none of the reading fields, leaving a subclass to fill in what it needs.
	 */
	public UnicomOnlineChatDialog(Context ctx) {
		super(ctx);
	}

	public UnicomOnlineChatDialog(MbookReaderActivity activity, MbookReaderApplication apps, String content, long beginPosition, int chapterIndex) {
		super(activity);
		mApp = apps;
		mContent = content;
		mActivity = activity;
		mChapterIndex = chapterIndex;
		mBeginPosition = beginPosition;
		mExtractor = UnicomChapterExtractor.get();
		mRegulation = UnicomRegulation.get();

		// Assigned before initDialogView runs; every code, unknown ones included, ends by
		// dismissing the progress dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						cancel();
						mActivity.getReadingBoard().adjustReadingProgress(mBeginPosition, mChapterIndex);
						break;
					case 2:
						mApp.showToastMsg("无法连接服务器，请稍候再试");
						break;
					case 3:
						mApp.showToastMsg("未完成订购，请点击重试");
						break;
				}
				mPrgsDialog.dismiss();
			}
		};
		initDialogView();
	}

	@Override
	protected boolean overrideUrlLoading(final String url) {
		if (url.contains("contentReadTo.action")) {
			// Returning false lets these links load normally; every other link ends by returning
			// true.
			return false;
		}
		if (url.contains("continNotBuy.action") || url.contains("continBuy.action")) {
			//自动订购下一组未订购章节
			mPrgsDialog.show();
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						String content = mExtractor.obtainChapterContent(url, UnicomRegulation.get());
						// Success is read from the returned page text: the purchase phrase leads
						// to startAutoPayment and code 1, other pages to code 3, an exception to
						// code 2.
						if (content.contains("您已成功购买")) {
							startAutoPayment();
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(2);
					}
				}
			});
		}else if (url.contains("checkOpenAll.action")) {
			// 全集开通
			mPrgsDialog.show();
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						UnicomChapterExtractor e = UnicomChapterExtractor.get();
						// The order URL takes chapter and charge fields from the extractor
						// singleton, and the book's outBookNo fills both the content index and the
						// order id.
						String userPaymentUrl = "http://iread.wo.com.cn/pages/3g/openAll.action?"
								+ "&chapterallindex=" + e.unicomChapterId
								+ "&paytype=1"
								+ "&chargetype=" + e.chargetype
								+ "&cntindex=" + mActivity.getBookCase().outBookNo
								+ "&cntname=" + e.cntname
								+ "&chapterseno=" + e.sequenceNo
								+ "&orderid=" + mActivity.getBookCase().outBookNo
								+ "&type=1";

						String content = mExtractor.obtainChapterContent(userPaymentUrl, UnicomRegulation.get());
						if (content.contains("已订购")) {
							startAutoPayment();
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
		}
		return true;
	}

	@Override
	protected boolean handleHTML(String content) {
		// A relogin page opens member login at the same position and chapter, closes this dialog
		// and returns false.
		if (UnicomChapterExtractor.isRelogin(content)) {
			mActivity.showMemberLoginDialog(mBeginPosition, mChapterIndex);
			cancel();
			return false;
		}
		return true;
	}
}
