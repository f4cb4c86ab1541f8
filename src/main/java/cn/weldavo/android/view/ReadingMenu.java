/*
 * Builds the reader's bottom menu and routes every tap in it. Each main button toggles one
 * sub-popup inside a shared popup container and moves a triangle pointer under itself. The
 * sub-popup controls, the colour grid and the progress seek bar then act on the ReadingBoard and
 * on the activity's mSetting. mCurShownPopupMenu records the single visible sub-popup.
 * hidePopupMenu is the only place that clears it, and it also stops comment voice playback. The
 * constructor looks up every view at once, so the activity's layout must already be set.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.view.dialog.ReadingChapterListDialog;

/**
 * One instance is the shared listener for all menu buttons, the colour grid and the seek bar;
 * onClick dispatches purely on view id.
 */
public class ReadingMenu implements View.OnClickListener,
		KGridView.OnKGridViewClickListener, SeekBar.OnSeekBarChangeListener {

	private String screenOrientationStr = "";
	private TextView mBookmarkPrompt;
	private ReadingBoardCommentView mCommentViewManager;
	private SeekBar mProgressSeekBar;
	private TextView mCurProgressTextView;
	private Button mBtnSubMenuScreenOrientation;
	private ToggleButton mToggleBtnNightMode;
	private ToggleButton mToggleBtnLockBrightness;
	private ViewGroup mMainMenuBtnLayout;

	private MbookReaderApplication mApp;
	private MbookReaderActivity mReaderActivity;
	/**
	 * Null when no sub-popup is open; showPopupMenu sets it and hidePopupMenu clears it.
	 */
	private View mCurShownPopupMenu;
	private View mMainMenu;
	private View mMainPopupMenu;

	private View mSubPopupMenuCatalog;
	private View mSubPopupMenuProgress;
	private View mSubPopupMenuSettings;
	private View mSubPopupMenuExit;

	private LinearLayout mSubPopupMenuComment;
	private View mSubPopupMenuScreenOrientationAutoScroll;

	private ColorSchemeMenu mColorSchemeMenu;
	private ReadingBoard mReadingBoard;
	/**
	 * Starts at -1 so the first grid press always passes the inequality check, even on the item
	 * preselected from settings; the colorSchemeIndex check below then keeps that scheme from
	 * being re-applied.
	 */
	int mLastSelectedColorItem = -1;

	private View mPopupMenuTriangle;

	/**
	 * One shared instance, so every bookmark prompt posts the same slide-out action.
	 */
	private Runnable SLIDE_OUT_BOOKMARK_PROMPT_RUNNABLE;

	private View mCommentView;

	/**
	 * Seek bar progress when a drag starts; onStopTrackingTouch compares against it to skip
	 * seeking when the thumb ends where it began.
	 */
	private int mStartSeekbarOffset;

	/**
	 * The cast throws ClassCastException for any other activity type; the reading board is fetched
	 * first because initColorSchemeComponent applies a scheme to it.
	 */
	public ReadingMenu(Activity ctx) {
		mReaderActivity = (MbookReaderActivity) ctx;
		mReadingBoard = mReaderActivity.getReadingBoard();
		mApp = (MbookReaderApplication) ctx.getApplication();
		initMenuComponents();
		initBookmarkSlider();
	}

	private void initMenuComponents() {
		mMainMenu = mReaderActivity.findViewById(R.id.readingMenu);
		mMainMenu.setOnClickListener(this);
		mMainPopupMenu = mMainMenu.findViewById(R.id.mainPopupMenu);
		mMainMenuBtnLayout = (ViewGroup) mMainMenu.findViewById(R.id.mainMenuBtnLayout);
		mMainMenu.findViewById(R.id.mainMenuBtnCatalog).setOnClickListener(this);
		mMainMenu.findViewById(R.id.mainMenuBtnComment).setOnClickListener(this);
		mMainMenu.findViewById(R.id.mainMenuBtnProgress).setOnClickListener(this);
		mMainMenu.findViewById(R.id.mainMenuBtnSetting).setOnClickListener(this);
		mMainMenu.findViewById(R.id.mainMenuBtnScreenOrientationAutoScroll).setOnClickListener(this);
		mMainMenu.findViewById(R.id.mainMenuBtnQuit).setOnClickListener(this);

		mSubPopupMenuCatalog = mMainPopupMenu.findViewById(R.id.subPopupMenuCatalog);
		mSubPopupMenuComment = (LinearLayout) mMainPopupMenu.findViewById(R.id.subPopupMenuComment);
		// The comment panel comes from ReadingBoardCommentView and is added to fill the comment
		// sub-popup.
		mCommentViewManager = new ReadingBoardCommentView(mReaderActivity);
		mCommentView = mCommentViewManager.getmCommentViewContainer();
		mSubPopupMenuComment.addView(mCommentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mSubPopupMenuProgress = mMainPopupMenu.findViewById(R.id.subPopupMenuProgress);
		mSubPopupMenuSettings = mMainPopupMenu.findViewById(R.id.subPopupMenuSettings);
		mSubPopupMenuExit = mMainPopupMenu.findViewById(R.id.subPopupMenuExit);
		mSubPopupMenuScreenOrientationAutoScroll = mMainPopupMenu
				.findViewById(R.id.subPopupMenuScreenOrientationAutoScroll);
		mBtnSubMenuScreenOrientation = (Button) mSubPopupMenuScreenOrientationAutoScroll
				.findViewById(R.id.subMenuBtnScreenOrientation);
		mBtnSubMenuScreenOrientation.setOnClickListener(this);
		mSubPopupMenuScreenOrientationAutoScroll.findViewById(R.id.subMenuBtnAutoScroll).setOnClickListener(this);
		mSubPopupMenuCatalog.findViewById(R.id.subMenuBtnCatalog).setOnClickListener(this);
		mSubPopupMenuCatalog.findViewById(R.id.subMenuBtnAddBookmark).setOnClickListener(this);
		mProgressSeekBar = (SeekBar) mSubPopupMenuProgress.findViewById(R.id.subMenuProgressSeekbar);
		mProgressSeekBar.setOnSeekBarChangeListener(this);
		mCurProgressTextView = (TextView) mSubPopupMenuProgress.findViewById(R.id.tvCurProgress);
		mSubPopupMenuSettings.findViewById(R.id.subMenuBtnDecreaseTextSize).setOnClickListener(this);
		mSubPopupMenuSettings.findViewById(R.id.subMenuBtnIncreaseTextSize).setOnClickListener(this);
		mToggleBtnNightMode = (ToggleButton) mSubPopupMenuSettings.findViewById(R.id.toggleBtnNightMode);
		mToggleBtnNightMode.setOnClickListener(this);
		mToggleBtnLockBrightness = (ToggleButton) mSubPopupMenuSettings.findViewById(R.id.toggleBtnLockBrightness);
		mToggleBtnLockBrightness.setOnClickListener(this);
		// Toggles are seeded from settings once here; later only the colour-grid path unchecks
		// night mode.
		mToggleBtnNightMode.setChecked(mReaderActivity.mSetting.isNightMode);
		mToggleBtnLockBrightness.setChecked(mReaderActivity.mSetting.lockScreenBright);

		mSubPopupMenuExit.findViewById(R.id.subMenuBtnExit).setOnClickListener(this);

		mPopupMenuTriangle = mMainPopupMenu.findViewById(R.id.popupMenuTriangle);
		initColorSchemeComponent();
	}

	private void initColorSchemeComponent() {
		mColorSchemeMenu = (ColorSchemeMenu) mMainMenu.findViewById(R.id.subMenuColorSchemeMenu);
		mColorSchemeMenu.setOnKGridViewClickListener(this);
		mColorSchemeMenu.selectItem(mReaderActivity.mSetting.colorSchemeIndex);

		// The stored scheme is applied with false, while user-driven scheme changes below pass
		// true.
		mReadingBoard.setColorScheme(mColorSchemeMenu.getColorScheme(mReaderActivity.mSetting.colorSchemeIndex), false);
	}

	private void initBookmarkSlider() {
		mBookmarkPrompt = (TextView) mReaderActivity.findViewById(R.id.bookmarkPrompt);
		SLIDE_OUT_BOOKMARK_PROMPT_RUNNABLE = new Runnable() {
			@Override
			public void run() {
				mReaderActivity.slideOutLeftAnimation(mBookmarkPrompt);
			}
		};
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.subMenuBtnCatalog:
			hidePopupMenu();
			new ReadingChapterListDialog(mReaderActivity, mReaderActivity.getBookCase().id, false).show();
			break;

		case R.id.subMenuBtnAddBookmark:
			addBookmark();
			break;

		case R.id.subMenuBtnDecreaseTextSize:
			mReadingBoard.adjustTextSize(-1);
			break;

		case R.id.subMenuBtnIncreaseTextSize:
			mReadingBoard.adjustTextSize(1);
			break;

		case R.id.toggleBtnNightMode:
			// Passes true here, whereas the colour-scheme paths pass false when turning night mode
			// off.
			mReadingBoard.toggleNightMode(true);
			break;

		case R.id.toggleBtnLockBrightness:
			// The flag is flipped first so changeScreenBrightness receives the new state.
			mReaderActivity.mSetting.lockScreenBright = !mReaderActivity.mSetting.lockScreenBright;
			mReaderActivity.changeScreenBrightness(mReaderActivity.mSetting.lockScreenBright);
			break;

		case R.id.subMenuBtnScreenOrientation:// 切换横竖屏
			hidePopupMenu();
			// 0 is landscape, 1 is portrait
			mReaderActivity.mSetting.screenOrientaion = mReaderActivity.mSetting.screenOrientaion != 0 ? 0 : 1;
			// The stored 0 or 1 goes straight to setRequestedOrientation, so it must match the
			// platform's landscape and portrait constants.
			mReaderActivity.setRequestedOrientation(mReaderActivity.mSetting.screenOrientaion);
			break;

		case R.id.subMenuBtnAutoScroll:
			// Java evaluates the left operand first, so this compares the state before the toggle
			// with its result; equal values mean the toggle did not take effect, and the toast is
			// shown.
			if (mReadingBoard.isAutoScrolling() == mReadingBoard.toggleAutoScroll())
				mReaderActivity.mApp.showToastMsg("已到达书籍最后一页");
			hidePopupMenu();
			mReaderActivity.flipMenu();
			break;

		case R.id.subMenuBtnExit:
			// Voice playback is stopped and the book id saved before quitting, so the id is
			// persisted even though the activity is force-quit.
			mCommentViewManager.stopVoicePlayer();
			hidePopupMenu();
			mReaderActivity.mApp.putIntSetting("directlyReaderBookId", mReaderActivity.getBookCase().id);
			mReaderActivity.doForceQuit();
			break;

		case R.id.mainMenuBtnCatalog:
			// The index passed to rePositionPopupMenuTriangle is the button's slot among
			// mMainMenuBtnLayout's children, 0 to 5 here.
			switchPopupMenu(mSubPopupMenuCatalog);
			rePositionPopupMenuTriangle(0);
			break;

		case R.id.mainMenuBtnComment:
			int bookNo = mReaderActivity.getBookCase().bookNo;
			// Books with bookNo of 0 or less get only a toast; a missing current chapter sends
			// chapterId 0.
			if (bookNo > 0) {
				long chapterId = 0;
				BookChapter chapter = mReaderActivity.getReadingBoard().getCurrentReadingChapter();
				if (chapter != null)
					chapterId = chapter.chapterId;
				mCommentViewManager.show(chapterId, bookNo);
				switchPopupMenu(mSubPopupMenuComment);
				rePositionPopupMenuTriangle(1);
			} else
				mApp.showToastMsg("该书籍暂时不支持评论功能!");
			break;

		case R.id.mainMenuBtnProgress:
			// calculateReadingProgress returns a percentage; for example, with max 1000 and 37.5
			// the bar is set to 375.
			float progress = mReadingBoard.calculateReadingProgress();
			mProgressSeekBar.setProgress((int) (mProgressSeekBar.getMax() * progress / 100));
			// Set after setProgress, whose onProgressChanged callback wrote a rounded value, so
			// the label shows the unrounded percentage.
			mCurProgressTextView.setText("当前进度: " + StringUtil.TWO_DECIMAL_POINT_DF.format(progress) + "%");
			switchPopupMenu(mSubPopupMenuProgress);
			rePositionPopupMenuTriangle(2);
			break;

		case R.id.mainMenuBtnSetting:
			switchPopupMenu(mSubPopupMenuSettings);
			rePositionPopupMenuTriangle(3);
			break;

		case R.id.mainMenuBtnScreenOrientationAutoScroll:
			// The label depends on the orientation currently stored, 0 or otherwise.
			mBtnSubMenuScreenOrientation.setText("  "
					+ (mReaderActivity.mSetting.screenOrientaion == 0 ? "切换竖屏" : "切换横屏"));
			switchPopupMenu(mSubPopupMenuScreenOrientationAutoScroll);
			rePositionPopupMenuTriangle(4);
			break;

		case R.id.mainMenuBtnQuit:
			switchPopupMenu(mSubPopupMenuExit);
			rePositionPopupMenuTriangle(5);
			break;
		}
	}

	/**
	 * Pressing the button of the open sub-popup closes it; pressing another button hides the
	 * current one and opens the new one.
	 */
	private void switchPopupMenu(View popupMenu) {
		boolean switchPopupMenu = mCurShownPopupMenu != popupMenu;
		hidePopupMenu();
		if (switchPopupMenu)
			showPopupMenu(popupMenu);
	}

	private void addBookmark() {
		// A null summary takes the else branch and shows a toast; otherwise the prompt slides in
		// and slides out 2000 ms later.
		String summary = mReadingBoard.addBookmark();
		if (summary != null) {
			mBookmarkPrompt.setText(summary);
			mReaderActivity.slideInLeftAnimation(mBookmarkPrompt);
			mBookmarkPrompt.postDelayed(SLIDE_OUT_BOOKMARK_PROMPT_RUNNABLE, 2000);
		} else {
			mReaderActivity.mApp.showToastMsg("书签已存在，请查看目录书签!");
		}
	}

	/**
	 * For example, a 720 px menu with no padding and 6 buttons gives 120 px slots; a 20 px
	 * triangle at index 2 gets leftMargin 240 + 50 = 290.
	 */
	private void rePositionPopupMenuTriangle(int menuItemIndex) {
		int perMenuItemWidth = (mMainMenu.getWidth() - mMainMenu.getPaddingLeft() - mMainMenu.getPaddingRight())
				/ mMainMenuBtnLayout.getChildCount();
		int triangleWidth = mPopupMenuTriangle.getWidth();
		// Width is 0 before the triangle's first layout, so it is measured explicitly.
		if (triangleWidth == 0) {
			mPopupMenuTriangle.measure(mMainMenu.getWidth(), mMainMenu.getHeight());
			triangleWidth = mPopupMenuTriangle.getMeasuredWidth();
		}
		RelativeLayout.LayoutParams triangleParams = (RelativeLayout.LayoutParams) mPopupMenuTriangle.getLayoutParams();
		// The params object is changed in place, so the new margin shows on the next layout pass.
		triangleParams.leftMargin = perMenuItemWidth * menuItemIndex + (perMenuItemWidth - triangleWidth) / 2;
	}

	private void showPopupMenu(View popupMenu) {
		// Hides the previous sub-popup even when hidePopupMenu left it open during comment
		// editing.
		if (mCurShownPopupMenu != null)
			mCurShownPopupMenu.setVisibility(View.GONE);
		mCurShownPopupMenu = popupMenu;
		mCurShownPopupMenu.setVisibility(View.VISIBLE);
		mMainPopupMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onKGridViewClickDown(KGridView view, int itemIndex) {
		// Repeated presses on the same item are ignored; a new item turns night mode off, then
		// applies the scheme only if it differs from the stored index.
		if (mLastSelectedColorItem != itemIndex) {
			mLastSelectedColorItem = itemIndex;
			view.invalidate();
			if (mReadingBoard.isNightMode()) {
				mToggleBtnNightMode.setChecked(false);
				mReadingBoard.toggleNightMode(false);
			}
			if (mReaderActivity.mSetting.colorSchemeIndex != itemIndex) {
				mReaderActivity.mSetting.colorSchemeIndex = itemIndex;
				mReadingBoard.setColorScheme(mColorSchemeMenu.getColorScheme(itemIndex), true);
			}
		}
	}

	@Override
	public void onKGridViewClickUp(KGridView view, int itemIndex) {
		// Do nothing.
	}

	@Override
	public void onKGridViewClickMove(KGridView view, int itemIndex) {
		// Do nothing.
	}

	@Override
	public void onKGridViewClickFling(KGridView view, int itemIndex) {
		// Do nothing.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// SeekBar progress over max gives a fraction from 0 to 1, whereas the percentage from
		// calculateReadingProgress was scaled by max / 100 when the bar was filled.
		if (mStartSeekbarOffset != seekBar.getProgress()) {
			mReadingBoard.adjustReadingProgress(((float) seekBar.getProgress()) / seekBar.getMax());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mStartSeekbarOffset = seekBar.getProgress();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// For example, progress 375 of max 1000 gives (100 * 375) / 1000f = 37.5.
		mCurProgressTextView.setText("当前进度: "
				+ StringUtil.TWO_DECIMAL_POINT_DF.format((100 * progress) / ((float) seekBar.getMax())) + "%");
	}

	public void switchNextColorScheme() {
		// Pre-increment with wrap; with 4 schemes, index 3 becomes 4, equals the count and resets
		// to 0.
		if (++mReaderActivity.mSetting.colorSchemeIndex == mColorSchemeMenu.getColorSchemeCount())
			mReaderActivity.mSetting.colorSchemeIndex = 0;
		if (mReadingBoard.isNightMode())
			mReadingBoard.toggleNightMode(false);
		mReadingBoard.setColorScheme(mColorSchemeMenu.getColorScheme(mReaderActivity.mSetting.colorSchemeIndex), true);
	}

	public boolean isVisible() {
		return mMainMenu.getVisibility() == View.VISIBLE;
	}

	public View getMainMenu() {
		return mMainMenu;
	}

	/**
	 * True only when no sub-popup was open, so a first back press closes the sub-popup and a later
	 * one can dismiss the menu.
	 */
	public boolean canDismissMenu() {
		return !hidePopupMenu();
	}

	/**
	 * Returns true whenever a sub-popup was open, including when only the keyboard was dismissed
	 * during comment editing and the popup stays visible.
	 */
	public boolean hidePopupMenu() {
		boolean hadPopup = false;
		if (mCurShownPopupMenu != null) {
			if (mCommentViewManager.isTxtCommentEditing()) {
				MiscUtil.hideKeyboard(mReaderActivity);
				mCommentViewManager.discardCommentEditorFocus();
			} else {
				mMainPopupMenu.setVisibility(View.GONE);
				mCurShownPopupMenu.setVisibility(View.GONE);
				if (mCurShownPopupMenu == mSubPopupMenuComment)
					mCommentViewManager.stopVoicePlayer();
				mCurShownPopupMenu = null;
			}
			hadPopup = true;
		}
		return hadPopup;
	}
}
