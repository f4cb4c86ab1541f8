/*
 * Base reading screen that finds a book record from the launching intent, builds its document on a
 * background executor, and passes the document to a subclass once it is ready. onCreate takes one
 * of two init paths. One uses a numeric book id from the intent action, behind an AppEncryptDialog
 * when launched from a shortcut with a non-empty appsEncryptPasswd. The other uses a file path
 * from a VIEW intent, which is added to the bookcase if it is unknown. Both run createDocument off
 * the main thread and report through the shared handler: what 1 builds the layout and calls
 * doInit, 2 shows conversion progress, 3 shows an error. The battery receiver is registered in
 * onResume and removed in onPause, where reading position and statistics are also saved.
 */
package cn.weldavo.android.reader;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.weldavo.android.callback.TurnChapterCallback;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.ChapterPreloader;
import cn.weldavo.android.doc.Document;
import cn.weldavo.android.doc.EpubDocument;
import cn.weldavo.android.doc.OnlineDocument;
import cn.weldavo.android.doc.TxtDocument;
import cn.weldavo.android.doc.mbk.Mbk2TxtFileTransformer;
import cn.weldavo.android.event.MotionEventPointCollector;
import cn.weldavo.android.event.MultiTouchPointCollector;
import cn.weldavo.android.event.Notifier;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.ReadingStatistics;
import cn.weldavo.android.pojo.Settings;
import cn.weldavo.android.ui.BatteryView;
import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.utils.ViewUtil;
import cn.weldavo.android.view.ReadingBoard;
import cn.weldavo.android.view.dialog.AlertDialog;
import cn.weldavo.android.view.dialog.AppEncryptDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public abstract class MbookReaderBaseActivity extends BaseActivity {
	public MbookReaderApplication mApp;
	private MbookAppDAO mAppDao;

	/* 阅读设置 */
	public Settings.ReadingSetting mSetting;
	/* 阅读统计信息 */
	public ReadingStatistics mReadingStat = new ReadingStatistics();
	/**
	 * Written by the loader thread in init and read by the handler on message 1, which passes it
	 * to the subclass through doInit.
	 */
	Document doc;
	/* 书籍信息 */
	protected Bookcase mBookInfo;
	/* 阅读面板 */
	protected ReadingBoard mReadingBoard;
	/* 网络操作对象 */
	protected NetService mNetService;
	/* 下滑章节动画 */
	protected Animation mSlideInBottomAnim;
	/* 上滑章节动画 */
	protected Animation mSlideOutBottomAnim;
	/* 左边栏向左滑动进入动画 */
	protected Animation mSlideInLeftAnim;
	/* 左边栏向左滑动退出动画 */
	protected Animation mSlideOutLeftAnim;
	/* 渐显动画 */
	protected Animation mFadeInAnim;
	/* 渐隐动画 */
	protected Animation mFadeOutAnim;
	/* 事件搜集器 */
	protected MotionEventPointCollector mPointCollector;

	/**
	 * The turn-chapter callback built in createDocument dereferences this whenever the chapter
	 * index rises, so it must be set by then; onDestroy tolerates null.
	 */
	protected ChapterPreloader mChapterPreloader;

	protected View mStatusBar;
	private TextView mStatusBarCurrentTime;
	private TextView mStatusBarChapterTitle;
	private TextView mStatusBarProgressInPercentage;
	private BatteryView mStatusBarBatteryLevel;

	/**
	 * Last scheme colour applied to the status bar; it starts at 0, so a first call with 0 leaves
	 * the bar colours unchanged.
	 */
	private int oldColor;

	protected BatteryLifeBroadcastReceiver mBatteryLifeBroadcastReceiver = new BatteryLifeBroadcastReceiver();
	/**
	 * Shown in finish and cancelled in onStop, so the exit spinner does not outlive the closing
	 * screen.
	 */
	ProgressDialog exitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewUtil.setFullScreen(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mApp = this.getMBookApplication();
		// Created before either init runs, because both may show it and the handler dismisses it
		// on messages 1 and 3.
		mypDialog = new ProgressDialog(this);
		// 设置进度条风格，风格为圆形，旋转的
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mAppDao = MbookAppDAO.get();

		mSetting = mApp.getReadingSetting();
		// Once the guide flag is true it stays true; otherwise it is refreshed from the
		// showReadingGuide preference.
		if (!mSetting.currentNeedShowReadingGuide) {
			mSetting.currentNeedShowReadingGuide = mSetting.showReadingGuide;
		}
		if (mSetting.screenOrientaion == 0) {
			setRequestedOrientation(mSetting.screenOrientaion);
		}

		Intent intent = getIntent();
		// The intent action is parsed as the book id for the id-based paths.
		final int bookId = StringUtil.getIntValue(intent.getAction());
		if (intent.getBooleanExtra("FROM_SHORTCUT",
				false)
				&& StringUtil
						.isNotEmpty(mApp.getSysSetting().appsEncryptPasswd)) {
			new AppEncryptDialog(this, mApp,
					new AppEncryptDialog.SuccessCallback() {
						@Override
						public void callback() {
							init(bookId);
						}
					}).show();
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String path = Uri.decode(intent.getDataString()).replace(
					"file://", "");
			init(path);
		} else {
			init(bookId);
		}

		// Below ECLAIR no collector is created and mPointCollector stays null.
		if (mApp.getSDKLevel() >= Build.VERSION_CODES.ECLAIR) {
			mPointCollector = new MultiTouchPointCollector();
		}
	}

	/**
	 * Loads the bookcase row by id, marks it as being read, then queues createDocument on the
	 * loading executor; the task posts message 1 on success or 3 with the exception text. Any
	 * failure before queuing shows the exit dialog instead, and the method returns.
	 */
	private void init(int bookId) {
		try {
			mBookInfo = MbookAppDAO.get().getBookcaseById(bookId);
			if (mBookInfo == null) {
				// A missing row becomes a FileNotFoundException, which the IOException branch
				// shows with its own message.
				throw new FileNotFoundException("书籍不存在");
			}

			MbookAppDAO.get().updateBookcaseReadState(mBookInfo, Bookcase.READ_STATE_NOW);

			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						doc = createDocument();
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						handler.obtainMessage(3, e.getMessage()).sendToTarget();
					}

				}
			});
			mNetService = NetService.get();
		} catch (IOException e) {
			showErrorConfirmDialog(e.getMessage());
			return;
		} catch (Exception e) {
			showErrorConfirmDialog("程序出现未知错误，无法进入阅读");
			Log.e("MbookReaderActivity", e.getMessage(), e);
			return;
		}

		// Only flag-4 books show the spinner here, because createDocument may first convert them;
		// messages 1 and 3 dismiss it.
		if (mBookInfo.sourceFlag == 4) {
			mypDialog.setMessage("首次阅读MBK文件需要预处理一段时间，请耐心等待。");
			mypDialog.show();
		}

	}

	/**
	 * Same flow as init(int), but it first checks that the file exists and is a book, and adds a
	 * bookcase row when none matches the path. It then rereads the row so that it carries its
	 * stored id.
	 */
	private void init(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				showErrorConfirmDialog("文件不存在！");
				return;
			}

			String bookName = file.getName();
			if (!FileUtil.isBook(bookName)) {
				showErrorConfirmDialog("不支持的文件类型！");
				return;
			}

			this.mBookInfo = mAppDao.getBookcaseByPath(path);
			if (mBookInfo == null) {
				// Strips the last extension, e.g. novel.part1.txt becomes novel.part1; a name
				// whose only dot is at index 0 is kept whole.
				if (bookName.indexOf(".") > 0) {
					bookName = bookName.substring(0, bookName.lastIndexOf("."));
				}
				int source = Bookcase.SOURCE_TYPE_LOCAL;
				// Any name containing .mbk, in any case, gets source flag 4, which sends it
				// through the MBK conversion in createDocument.
				if (file.getName().toLowerCase().indexOf(".mbk") > -1) {
					source = 4;
				}
				mAppDao.addBookcase(new Bookcase(file.getPath(), 0, bookName,
						"佚名", source));
				mBookInfo = mAppDao.getBookcaseByPath(path);
			}

			if (mBookInfo == null) {
				throw new FileNotFoundException("书籍不存在");
			}

			MbookAppDAO.get().updateBookcaseReadState(mBookInfo, Bookcase.READ_STATE_NOW);

			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						doc = createDocument();
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						handler.obtainMessage(3, e.getMessage()).sendToTarget();
					}
				}
			});
			mNetService = NetService.get();
		} catch (IOException e) {
			showErrorConfirmDialog(e.getMessage());
			return;
		} catch (Exception e) {
			showErrorConfirmDialog("程序出现未知错误，无法进入阅读");
			Log.e("MbookReaderActivity", e.getMessage(), e);
			return;
		}

		if (mBookInfo.sourceFlag == 4) {
			mypDialog.setMessage("首次阅读MBK文件需要预处理一段时间，请耐心等待。");
			mypDialog.show();
		}
	}

	/**
	 * Must run after setContentView(R.layout.reading_board), as the handler does; until then these
	 * view fields are null.
	 */
	private void initStatusBar() {
		mStatusBar = findViewById(R.id.statusBar);
		mStatusBarCurrentTime = (TextView) mStatusBar.findViewById(R.id.currentTime);
		mStatusBarBatteryLevel = (BatteryView) mStatusBar.findViewById(R.id.batteryLevel);
		mStatusBarChapterTitle = (TextView) mStatusBar.findViewById(R.id.chapterTitle);
		mStatusBarProgressInPercentage = (TextView) mStatusBar.findViewById(R.id.progressInPercentage);
	}

	/**
	 * Only resets the chapter title when it differs. The progress value is formatted with
	 * TWO_DECIMAL_POINT_DF and given a % suffix.
	 */
	public void redrawStatusBar(final String promptBookInfo, final float readingProgress) {
		mStatusBarCurrentTime.setText(StringUtil.dfTime.format(new Date()));
		if (!mStatusBarChapterTitle.getText().equals(promptBookInfo)) {
			mStatusBarChapterTitle.setText(promptBookInfo);
		}
		mStatusBarProgressInPercentage.setText(StringUtil.TWO_DECIMAL_POINT_DF.format(readingProgress) + "%");
	}

	public void onChangeColorScheme(int newColor) {

		if (oldColor != newColor) {
			oldColor = newColor;

			final int alpha = (0x99000000);// 约60%不透明
			// Keeps the RGB of the scheme colour and forces alpha 0x99 (153 of 255), e.g.
			// 0xFF336699 becomes 0x99336699.
			final int color = (oldColor & 0x00FFFFFF) | alpha;
			mStatusBarCurrentTime.setTextColor(color);
			mStatusBarBatteryLevel.setColor(color);
			mStatusBarChapterTitle.setTextColor(color);
			mStatusBarProgressInPercentage.setTextColor(color);
		}
	}

	/* 在后台线程中创建文档 */
	public Document createDocument() throws Exception {
		// Chooses the document type. SOURCE_TYPE_CMREAD books get an OnlineDocument whose chapter
		// fetches are handed to loadCmreadChapter. Paths ending in .epub get an EpubDocument.
		// Everything else gets a TxtDocument, after MBK conversion for flag 4.
		Document doc;
		if (mBookInfo.sourceFlag == Bookcase.SOURCE_TYPE_CMREAD) {
			OnlineDocument.ProcessCallback callback = new OnlineDocument.ProcessCallback() {

				@Override
				public void fetchChapter(final BookChapter chapter,
						final long beginPosition, final int chapterIndex) {
					// 交由主线程异步加载章节
					mApp.getMainHandler().sendMessage(new Notifier<Void>() {
						@Override
						public void onNotified() {
							loadCmreadChapter(chapter.chapterId, beginPosition,
									chapterIndex);
						}
					});
				}
			};
			doc = new OnlineDocument(mBookInfo, callback, mSetting.lineSpacing,
					mSetting.paragraphSpacing);
		} else if (StringUtil.endsWithIgnoreCase(mBookInfo.filePath, ".epub")) {
			doc = new EpubDocument(mBookInfo, mSetting.lineSpacing,
					mSetting.paragraphSpacing);
		} else {
			if (mBookInfo.sourceFlag == 4) {
				String fileName = mBookInfo.filePath;
				// Takes the base name between the last slash and the last dot, e.g.
				// /sdcard/books/story.mbk with id 7 maps to the MBK cache directory plus
				// story_7.tmbk.
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1,
						fileName.lastIndexOf("."));
				String mbkTxtFilePath = Paths.getMBKCacheDirectoryPath()
						+ fileName + "_" + mBookInfo.id
						+ ".tmbk";
				// The converted file is cached under name and id, so conversion runs only when it
				// is missing. Progress reaches the spinner through mbk2txtProgressListener as
				// handler message 2.
				if (!FileUtil.isFileExist(mbkTxtFilePath)) {
					Mbk2TxtFileTransformer mf = new Mbk2TxtFileTransformer(
							mBookInfo.filePath,
							Paths.getMBKCacheDirectoryPath(),
							mbk2txtProgressListener, mBookInfo.id);
					// filePath is pointed at the cache only when transform returns 1; otherwise
					// TxtDocument opens the original path.
					if (mf.transform() == 1) {
						mBookInfo.filePath = (mbkTxtFilePath);
					}
				} else {
					mBookInfo.filePath = (mbkTxtFilePath);
				}
			}
			doc = new TxtDocument(mBookInfo, mSetting.lineSpacing,
					mSetting.paragraphSpacing);
		}

		// Tracks the last chapter index seen, starting at -1, and asks the preloader for the next
		// chapter only when the index moves forward. For example, 3 to 4 preloads, 4 to 2 just
		// records 2, and a repeated 4 does nothing.
		TurnChapterCallback turnChapterCallback = new TurnChapterCallback() {

			private int mCurChapterIndex = -1;

			@Override
			public void onTurnChapter(final BookChapter newChapter,
					int newChapterIndex) {
				if (mCurChapterIndex != newChapterIndex) {
					if (newChapterIndex > mCurChapterIndex) {
						mChapterPreloader.runNextChapterTask(newChapter
								.getOnlineChapter());
					}
					mCurChapterIndex = newChapterIndex;
				}
			}
		};

		doc.setTurnChapterCallback(turnChapterCallback);

		return doc;
	}

	public Bookcase getBookCase() {
		return mBookInfo;
	}

	/**
	 * 设置亮度
	 */
	public void setBrightness(float brightness, boolean addOrSub) {
		// In relative mode the value is added to the current window brightness; otherwise it is
		// used as given. Both clamp to 0.01 through 1.0, e.g. current 0.95 plus 0.1 gives 1.0. The
		// result is stored in mSetting.brightness.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (addOrSub) {
			if (lp.screenBrightness + brightness > 1.0f) {
				lp.screenBrightness = 1.0f;
			} else if (lp.screenBrightness + brightness < 0.01) {
				lp.screenBrightness = 0.01f;
			} else {
				lp.screenBrightness += brightness;
			}
		} else {
			if (brightness < 0.01) {
				lp.screenBrightness = 0.01f;
			} else if (brightness > 1.0f) {
				lp.screenBrightness = 1.0f;
			} else {
				lp.screenBrightness = brightness;
			}
		}
		getWindow().setAttributes(lp);
		mSetting.brightness = lp.screenBrightness;
	}

	/* 初始化各种动画 */
	private void initAnimation() {
		// 加载对应动画
		mSlideInBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		mSlideOutBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		mSlideInLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mSlideOutLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		mFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	}

	public void slideInBottomAnimation(View view) {
		animate(view, mSlideInBottomAnim, View.VISIBLE);
	}

	public void slideOutBottomAnimation(View view) {
		animate(view, mSlideOutBottomAnim, View.INVISIBLE);
	}

	public void slideInLeftAnimation(View view) {
		animate(view, mSlideInLeftAnim, View.VISIBLE);
	}

	public void slideOutLeftAnimation(View view) {
		animate(view, mSlideOutLeftAnim, View.INVISIBLE);
	}

	public void fadeInAnimation(View view) {
		animate(view, mFadeInAnim, View.VISIBLE);
	}

	public void fadeOutAnimation(View view) {
		animate(view, mFadeOutAnim, View.INVISIBLE);
	}

	private void animate(View view, Animation animation, int visibility) {
		// Visibility is set before the animation starts, so slide-out and fade-out views are
		// already INVISIBLE and only the animation shows them leaving.
		view.setVisibility(visibility);
		view.setAnimation(animation);
		animation.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause.
		this.registerReceiver(mBatteryLifeBroadcastReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void finish() {
		exitDialog = ProgressDialog.show(this, null, "正在退出阅读...", false, false);
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBatteryLifeBroadcastReceiver);
		// Nothing is saved until the board exists. Statistics are persisted only for a readable
		// book, and a progress of exactly 100 marks the book as read first.
		if (mReadingBoard != null) {
			if (mReadingBoard.bookIsReadable()) {
				mReadingBoard.calculateReadingPosition();
				if (mBookInfo.readingProgress == 100) {
					mReadingStat.setAlreadyReadBook(mBookInfo.id);
				}
				MbookAppDAO.get().persistReadingStatistics(mBookInfo, mReadingStat);
			}

			// Stopping the board, saving settings and refreshing the bookshelf happen only when
			// the activity is closing, not on every pause.
			if (this.isFinishing()) {
				mReadingBoard.onStop();
				mApp.persistReadingSettings();
				mApp.sendBookShelfRefreshMessage();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (exitDialog != null)
			exitDialog.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mChapterPreloader != null)
			this.mChapterPreloader.shutdown();
	}

	/*
	 * 显示一个错误提醒
	 */
	private void showErrorConfirmDialog(final String message) {
		// The single button closes both the dialog and the activity.
		final AlertDialog alertDialog = new AlertDialog(this, "退出", message);
		alertDialog.setPositiveButton("退出阅读", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				MbookReaderBaseActivity.this.finish();
			}
		});
		alertDialog.show();
	}

	class BatteryLifeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The null check skips broadcasts that arrive before the layout exists, such as the
			// sticky one delivered at registration. level/scale gives a fraction, e.g. 45/100 =
			// 0.45.
			if (mStatusBarBatteryLevel != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				mStatusBarBatteryLevel.setBatteryPercentage((float) level / scale);
			}
		}
	}

	/**
	 * Called on the main thread by the handler after the reading layout, animations and status bar
	 * are ready.
	 */
	abstract protected void doInit(Document doc);

	/**
	 * Main-thread target for OnlineDocument chapter requests; the chapter index arrives as
	 * blockIndex.
	 */
	abstract protected void loadCmreadChapter(long chapterId, long position,
			int blockIndex);

	/** 进度条 */
	private ProgressDialog mypDialog;
	/**
	 * Created during construction on the main thread, so messages run there. For 1, the window
	 * format and dithering are set before the layout is inflated, and the status bar is bound
	 * before doInit. For 2, arg1 carries the conversion percent. For 3, obj carries the error
	 * text.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mypDialog.dismiss();
				if (doc != null) {
					getWindow().setFormat(PixelFormat.RGBA_8888);
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_DITHER);
					setContentView(R.layout.reading_board);
					initAnimation();
					// 实例化StatusBar
					initStatusBar();
					doInit(doc);
				}
			} else if (msg.what == 2) {
				mypDialog.setMessage("文件预理完成" + msg.arg1 + "% " + "。");
			} else if (msg.what == 3) {
				mypDialog.dismiss();
				showErrorConfirmDialog((String) msg.obj);
			}
		}
	};

	/**
	 * Called during conversion on the loader thread; it forwards each progress value to the
	 * handler as message 2 with the percent in arg1.
	 */
	Mbk2TxtFileTransformer.TransformProgressListener mbk2txtProgressListener = new Mbk2TxtFileTransformer.TransformProgressListener() {

		@Override
		public void onProgressUpdate(int progress) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = progress;
			handler.sendMessage(msg);
		}

	};

}
