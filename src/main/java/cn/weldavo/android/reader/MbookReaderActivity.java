/*
 * Runs the reading screen. It binds the reading board and builds the gesture detector and menu. It
 * then turns touches, keys and gestures into page and chapter turns, menu toggling, brightness
 * changes and auto-scroll control. For books from the CMREAD source a chapter preloader is
 * created, and loadCmreadChapter fetches a chapter on a background task, reusing the preloader's
 * fetch when one is running. The string that task returns picks what follows: jump to the
 * position, an order dialog, a login prompt or a toast. The gesture listener sums scroll travel
 * from each down event to tell vertical from horizontal and one-finger from two-finger moves.
 */
package cn.weldavo.android.reader;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.Document;
import cn.weldavo.android.doc.cmread.CmreadChapterExtractor;
import cn.weldavo.android.doc.cmread.CmreadChapterPreloader;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.rule.CmreadRegulation;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.view.LoginPopupWindow;
import cn.weldavo.android.view.ReadingBoard;
import cn.weldavo.android.view.ReadingMenu;
import cn.weldavo.android.view.dialog.AlertDialog;
import cn.weldavo.android.view.dialog.ReadingChapterListDialog;
import cn.weldavo.android.view.dialog.RemoteBookMatchDialog;
import cn.weldavo.android.view.dialog.cmread.CmreadOnlineChatDialog;

import com.umeng.common.Log;

import java.util.List;

public class MbookReaderActivity extends MbookReaderBaseActivity {
	/**
	 * Set while a chapter-load task runs, from its start until onPostExecute; while set, new loads
	 * are ignored and showChapterListDialog does nothing.
	 */
	boolean  cmreadLoadChapterFlag;
	/**
	 * Counts login prompts in a row; reset by a successful chapter load or when the third attempt
	 * gives up.
	 */
	private  int loginRetryCount;
	private GestureDetector mGestureDetector;
	private ReadingMenu mMainMenu;
	ReadingChapterListDialog  mChapterDialog;
	RemoteBookMatchDialog  mMatchDialog;
	
	@Override
	protected void doInit(Document doc) {
		mReadingBoard = (ReadingBoard) findViewById(R.id.readingBoard);
		mReadingBoard.setDocument(doc);//重新设置阅读对象
		
		// Fed from onTouchEvent; the inner listener keeps its own per-gesture state.
		mGestureDetector = new GestureDetector(new ReadingGestureListener());		
		mMainMenu = new ReadingMenu(this);

		changeScreenBrightness(mSetting.lockScreenBright);
		
		// mergeAdditionalChapter, turnPreloaderAutoPayment and loadCmreadChapter use
		// mChapterPreloader directly, so they rely on it having been created here or in
		// matchBookToRead.
		if(mBookInfo.sourceFlag==Bookcase.SOURCE_TYPE_CMREAD)//判断是否为即读即付来源的书籍
		{
			mChapterPreloader=new CmreadChapterPreloader(mBookInfo, mApp);//创建章节预加载器
			mChapterPreloader.resetChapterTaskList(mReadingBoard.getDocChapterList());//设置要预加载的章节队列
			CmreadChapterExtractor.get().updatePreloadQuantify(mApp.getReadingSetting().chapterPreloadQuantify);//设置章节预加载数量
		}
	}
	

	
	public void changeScreenBrightness(boolean followSystemBrighness)
	{//设置屏幕亮度，传入是否跟随系统亮度的标识
		if (followSystemBrighness){//跟随系统亮度，从系统参数中获取当前亮度
			float sysBrightnessValue;
			try {
				int sysBrightIntValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				// The system setting is on a 0-255 scale; e.g. 128 / 255 ≈ 0.502 as a window
				// brightness fraction.
				sysBrightnessValue = (float)(sysBrightIntValue / 255d);//换算为亮度比例
			} catch (Settings.SettingNotFoundException e) {
				sysBrightnessValue = mSetting.brightness;//如果不能从系统获得则使用用户设置
				
				e.printStackTrace();
				Log.e("===MbookReader===","Get System Global Brightness Failed, Turn to User Setting Brightness!");
			}
			//将亮度限制在[0.01-1]之间，并设置到当前窗口的属性中
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// E.g. a system value of 0 becomes 0.0 and is raised to 0.01.
			if (sysBrightnessValue < 0.01) lp.screenBrightness = 0.01f;
			else if (sysBrightnessValue > 1.0f) lp.screenBrightness = 1.0f;
			else lp.screenBrightness = sysBrightnessValue;
			
			getWindow().setAttributes(lp);
		}
		else setBrightness(mSetting.brightness, false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		
		// Only events the gesture detector did not consume reach here; on finger-up a page drag
		// finishes by sliding with zero velocity, or an auto-scroll drag is released, and other
		// actions return false.
		if (mReadingBoard != null && !mGestureDetector.onTouchEvent(event)) {//触屏事件的监听
			switch (event.getAction()) {			
			case MotionEvent.ACTION_UP:	
				if (mSetting.turnReadingPageEffect && mReadingBoard.isDragging())
					mReadingBoard.slideSmoothly(0);
				else if (mReadingBoard.isDraggingAutoScroll())
					mReadingBoard.stopDraggingAutoScroll();		
				break;		
				
			default:
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		
		switch (keyCode) {
		// The menu key pauses a running auto-scroll instead of opening the menu.
		case KeyEvent.KEYCODE_MENU:
			if (mReadingBoard.isAutoScrolling())
				mReadingBoard.toggleAutoScroll();
			else flipMenu();
			break;
			
		// Back undoes one UI layer per press, in this order: popup menu, then main menu,
		// auto-scroll, reading guide; only when none is active does the screen close.
		case KeyEvent.KEYCODE_BACK:
			if (mMainMenu != null && mMainMenu.isVisible()) {
				if (mMainMenu.hidePopupMenu())
					break;
				flipMenu();
				break;
			} 
			
			if (mReadingBoard != null && mReadingBoard.isAutoScrolling()){
				mReadingBoard.toggleAutoScroll();
				break;
			}
			
			if (mReadingBoard != null && mSetting.currentNeedShowReadingGuide) {
				mSetting.currentNeedShowReadingGuide = false;
				mReadingBoard.forceRedraw(false);
				break;
			}
			
			//清除直接打开的书籍记录
			mApp.putIntSetting("directlyReaderBookId", 0);
			// When this activity is the only one in its task, the home screen is started before
			// finishing, so back does not leave the app entirely.
			if (isTaskRoot()) { 
				Intent in = new Intent();
				in.setClass(this, HomeScreenActivity.class);
				in.setAction(String.valueOf(System.currentTimeMillis()));
				in.putExtra("open", "home");
				startActivity(in);
			}

			finish();
			break;
			
		default:
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	public void flipMenu()
	{
		// Swaps the main menu and status bar with fade animations; hiding the menu also needs
		// canDismissMenu to agree.
		if (mMainMenu.isVisible()) {
			if(mMainMenu.canDismissMenu()) {
				MiscUtil.animate(mMainMenu.getMainMenu(), mFadeOutAnim, View.GONE);
				MiscUtil.animate(mStatusBar, mFadeInAnim, View.VISIBLE);
			}
		} else {
			MiscUtil.animate(mStatusBar, mFadeOutAnim, View.GONE);
			MiscUtil.animate(mMainMenu.getMainMenu(), mFadeInAnim, View.VISIBLE);
		}
	}
	
	
	/**
	 * Returns true on every path. Local books get the match dialog; online books get the chapter
	 * list only when no next chapter exists, and neither opens while a chapter load is running.
	 */
	public boolean showChapterListDialog()
	{
		//本地书显示匹配对话框，在线书已无下一章时显示章节列表
		if (!cmreadLoadChapterFlag){
			if (!mBookInfo.isOnlineBook()) {
				if (mMatchDialog == null || !mMatchDialog.isShowing()){
					mMatchDialog = new RemoteBookMatchDialog(this, mReadingBoard.getDocChapterList());
					mMatchDialog.show();
				}
			}
			else if (!mReadingBoard.hasNextChapter() && (mChapterDialog == null || !mChapterDialog.isShowing())){
				mChapterDialog = new ReadingChapterListDialog(this, mBookInfo.id, true);
				mChapterDialog.show();
				// The dialog is shown first and then cancelled with a toast if there is no
				// network.
				if (!mNetService.isNetworkAvailable()) {//网络不可用，则取消显示
					mApp.showToastMsg("网络已关闭，请开启网络再试");
					mChapterDialog.cancel();
				}
			}
		}
		return true;
	}
	
	public void showMemberLoginDialog(final long beginPosition, final int chapterIndex)
	{
		// Pre-increment: the first and second calls open the login popup, the third shows a toast
		// and resets the count to 0, so the cycle starts over.
		if ((++loginRetryCount) == 3){
			mApp.showToastMsg("无法登录到服务器，请稍候再试");
			loginRetryCount = 0;
		}
		else {
			new LoginPopupWindow(this, mApp, mBookInfo.sourceFlag, true, 
			new LoginPopupWindow.LoginResult(){
				@Override
				public void callbackForResult(boolean result,boolean isUserCanceled){
					// Only a successful, not cancelled login moves on to the requested chapter
					// position.
					if (!result || isUserCanceled) return;
					mReadingBoard.adjustReadingProgress(beginPosition, chapterIndex);
				}
			}).showLoginDialog();
		}
	}
	
	@Override
	public void loadCmreadChapter(final long cmreadChapterId, final long beginPosition, final int chapterIndex)
	{//加载即读即付等模式的章节
		
		if (!cmreadLoadChapterFlag){
			//防止加载中点击多次
			cmreadLoadChapterFlag = true;
			AsyncTask <Void, Void, String> ayncTask = new AsyncTask <Void, Void, String>(){
				ProgressDialog processDialog;
				boolean isCancelProcess;

				@Override
				protected void onPreExecute() {
					mMainMenu.hidePopupMenu();
					
					// The dialog cannot be dismissed by touch; its key listener handles Back by
					// marking the task cancelled and closing it.
					processDialog = ProgressDialog.show(MbookReaderActivity.this, null, "正在深情呼唤服务器...", false, false);
					processDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {					
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							boolean result = true;
							
						    if (keyCode == KeyEvent.KEYCODE_BACK) {
						    	isCancelProcess = true;
						        dialog.cancel();
						    }   else result = false;
						    
							return result;
						}
					});
				};

				@Override
				protected String doInBackground(Void... params) {
					String result = null;
					
					// The task returns a string: "not" for no network, "success" when the
					// preloader already fetched the chapter, "canceled", or whatever
					// extractChapter returns, which onPostExecute checks for order or login page
					// content or null.
					if (!mNetService.isNetworkAvailable()){
						result = "not";
						return result;
					}
					
					
					// If the preloader is already fetching this chapter, poll every 50 ms until it
					// is done instead of sending a second request; if that preload failed, fall
					// through to a direct fetch.
					if (mChapterPreloader.chapterTaskIsExecuting(cmreadChapterId)) {
						while (!mChapterPreloader.chapterTaskIsExecuted(cmreadChapterId))
							try {Thread.sleep(50);} catch (Exception e){}
						
						if (mChapterPreloader.chapterTaskIsSuccessful(cmreadChapterId)){
							result = "success";
							return result;
						}
					}
					// Cancellation is only checked here, after any wait and before the direct
					// fetch starts.
					if(isCancelProcess){result="canceled";return result;}
					CmreadChapterExtractor extractor = CmreadChapterExtractor.get();
					int outBookId = mBookInfo.outBookNo;
			    	String getUrl = extractor.generateChapterContentUrl(outBookId, cmreadChapterId);
			    	result = extractor.extractChapter(getUrl, outBookId, cmreadChapterId, mBookInfo.id, chapterIndex, extractor.isNeedAutoPayment());
				    
					return result;
				}

				@Override
				protected void onPostExecute(String content) {
					// Cleared before the cancel check so a cancelled load still lets later loads
					// run.
					cmreadLoadChapterFlag = false;
					
					// On cancel the key listener already closed the dialog, and the result is
					// dropped.
					if (isCancelProcess) return;
					processDialog.cancel();
					
					if (content == null){
						mApp.showToastMsg("无法连接服务器，请稍候再试");
					} else if (content.equals("success")){
						mReadingBoard.adjustReadingProgress(beginPosition, chapterIndex);
						loginRetryCount = 0;
					} else if (CmreadRegulation.get().isOrderPageContent(content)) {
						final CmreadOnlineChatDialog chatDialog = new CmreadOnlineChatDialog(MbookReaderActivity.this, 
								mApp, content, mBookInfo.outBookNo, cmreadChapterId, beginPosition, chapterIndex);				
						chatDialog.show();
					} else if (CmreadRegulation.get().isLoginPageContent(content)){
						showMemberLoginDialog(beginPosition, chapterIndex);
					} else if (content.equals("not"))
						mApp.showToastMsg("网络已关闭，请开启网络再试");
				}
			};
			ayncTask.execute(null,null,null);
		}
	}
		
	public void turnPreloaderAutoPayment()
	{//开启预加载器的自动付费
		mChapterPreloader.startAutoPayment();
	}
	
	/**
	 * The preloader queue is rebuilt from the merged list so the added chapters get preloaded too.
	 */
	public void mergeAdditionalChapter(List<BookChapter> additionalChapterList)
	{
		mReadingBoard.mergeAdditionalChapter(additionalChapterList);
		mChapterPreloader.resetChapterTaskList(mReadingBoard.getDocChapterList());
	}
	
	public void adjustReadingProgress(long beginPosition, int chapterIndex)
	{
		mReadingBoard.adjustReadingProgress(beginPosition, chapterIndex);
	}
	
	/**
	 * Expects mMatchDialog to exist, as opened by showChapterListDialog; replaces the document,
	 * then reuses or creates the preloader with a fixed preload count of 3 and turns on
	 * auto-payment.
	 */
	public void matchBookToRead() throws Exception
	{
		mMatchDialog.cancel();
		mReadingBoard.setDocument(createDocument());
		if (mChapterPreloader == null) mChapterPreloader = new CmreadChapterPreloader(mBookInfo, mApp);
		mChapterPreloader.resetChapterTaskList(mReadingBoard.getDocChapterList());
		CmreadChapterExtractor.get().updatePreloadQuantify(3);
		CmreadChapterExtractor.get().startAutoPayment();
	}
	
	public ReadingBoard getReadingBoard()
	{
		return mReadingBoard;
	}
	
	public ReadingMenu getMainMenu()
	{
		return mMainMenu;
	}

	
	/**
	 * Scroll sums reset on each down event; the two-point distances hold the finger gap at the
	 * first two-finger sample; inDownAction lets a two-finger gesture trigger just one action.
	 */
	class ReadingGestureListener extends GestureDetector.SimpleOnGestureListener {
		private float xScrollSum;
		private float yScrollSum;
		private float twoPointXDistance;
		private float twoPointYDistance;
		private boolean inDownAction;
		
		/**
		 * Laid out as x0, y0, x1, y1 of the first two pointers.
		 */
		private float []pts = new float[4];//两个触点的坐标
		
		
		@Override
		public boolean onDown(MotionEvent e) {//屏幕按下触发的事件
			xScrollSum = yScrollSum = twoPointXDistance = twoPointYDistance = 0;
			inDownAction = true;
			
			//按下位置可拖动自动滚动时开始拖动
			if (mReadingBoard.shouldDragAutoScrolling((int) e.getY()))
				mReadingBoard.startDraggingAutoScroll();
			
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {//单击触屏事件
			float x = e.getX(), y = e.getY();

			//处理主菜单是否是打开的状态
			if (mMainMenu.isVisible()) {
				if (!mMainMenu.hidePopupMenu())
					flipMenu();
			} else if (mReadingBoard.isAutoScrolling())//自动滚动中则停止
				mReadingBoard.toggleAutoScroll();
			else {
				//将屏幕分为3x3区域，按点击区域判断
				float portionWidth =  mReadingBoard.getWidth() / 3;
				float portionHeight =  mReadingBoard.getHeight() / 3;
				if (x < portionWidth || (x < portionWidth * 2 && y < portionHeight)){
					if (!mReadingBoard.turnPreviousPageAndRedraw())
						if (!mReadingBoard.hasPreviousChapter())//判断是否为首页
							mApp.showToastMsg("已到达第一页");
				} else if (x > portionWidth * 2 || (x > portionWidth && y > portionHeight * 2)){
					if (!mReadingBoard.turnNextPageAndRedraw())
						if (!showChapterListDialog())
							mApp.showToastMsg("已到达最后一页");
				} else
					flipMenu();
			}			
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Any scroll closes an open menu first.
			if (mMainMenu.isVisible()) {
				mMainMenu.hidePopupMenu();
				flipMenu();
			}
			
			if (!mSetting.currentNeedShowReadingGuide)
				if (mReadingBoard.isAutoScrolling()) {
					if (mReadingBoard.isDraggingAutoScroll())
						mReadingBoard.dragAutoScroll((int) -distanceY);
					else {
						// Each scroll event changes the speed by 3; a finger moving up (distanceY
						// > 0) speeds up.
						mReadingBoard.adjustAutoScrollingSpeed((distanceY > 0) ? 3 : -3);
					}
				} else {
					xScrollSum += Math.abs(distanceX);
					yScrollSum += Math.abs(distanceY);		
					
					// Moves under 5 pixels of summed travel in both axes are ignored as jitter.
					if (xScrollSum < 5 && yScrollSum < 5)
						return true;
					
					float lastTwoPointXDistance = 0;
					float lastTwoPointYDistance = 0;
					
					if (mPointCollector != null) {
						int numCount = mPointCollector.collectPoints(e2, pts);
						if (numCount >= 2) {
							// The first two-finger sample stores the baseline gap; from then on
							// every scroll in this gesture goes to handleMultiTouchScroll with the
							// current gap.
							if (twoPointXDistance == 0) {
								twoPointXDistance = Math.abs(pts[0] - pts[2]);
								twoPointYDistance = Math.abs(pts[1] - pts[3]);
							} else {
								lastTwoPointXDistance = Math.abs(pts[0] - pts[2]);
								lastTwoPointYDistance = Math.abs(pts[1] - pts[3]);
							}
						}
					}
					
					if (twoPointXDistance > 0 || twoPointYDistance > 0)
						handleMultiTouchScroll(distanceX, distanceY,lastTwoPointXDistance, lastTwoPointYDistance);
					else if (yScrollSum >= xScrollSum) {
						// Only steps of at least 30 pixels change brightness; e.g. distanceY 60
						// gives 60 % 2000 / 600 = 0.1, and -90 gives -0.15.
						if (!mSetting.lockScreenBright && Math.abs(distanceY) >= 30)
							setBrightness(distanceY % 2000 / 600f, true);
					} else if (mSetting.turnReadingPageEffect){
						// Mid-drag, the sign of distanceX sets the turn direction; otherwise a
						// horizontal scroll first turns the page and then starts the drag.
						if (mReadingBoard.isDragging()) {
							mReadingBoard.changeTurningPageDirection((distanceX > 0) ? 1 : 0);
							mReadingBoard.dragRedraw(distanceX);
						} else if (distanceX > 0) {
							if (mReadingBoard.turnNextPage())
								mReadingBoard.startDragging();
							else if (!showChapterListDialog())
								mApp.showToastMsg("已到达最后一页");
						} else if (mReadingBoard.turnPreviousPage())
							mReadingBoard.startDragging();
						else if (!mReadingBoard.hasPreviousChapter())
							mApp.showToastMsg("已到达第一页");
					}
				}
	
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, 
				float velocityX, float velocityY) {
			if (mSetting.currentNeedShowReadingGuide) {
				// While the guide shows, a fling steps through it; it stays shown as long as
				// turningReadingGuide returns true.
				mReadingBoard.changeTurningPageDirection((velocityX > 0) ? 0 : 1);
				mSetting.currentNeedShowReadingGuide = mReadingBoard.turningReadingGuide();
				mReadingBoard.invalidate();
			} else
				if (mSetting.turnReadingPageEffect && mReadingBoard.isDragging())
					mReadingBoard.slideSmoothly(velocityX);
				else if (mReadingBoard.isAutoScrolling() && (Math.abs(velocityY) > Math.abs(velocityX)) && mReadingBoard.isDraggingAutoScroll()){
					// The cast applies before the integer division; e.g. velocityY -2000 gives
					// 2000 / 100 = 20 pixels.
					mReadingBoard.dragAutoScroll((int) -velocityY / 100);
					mReadingBoard.stopDraggingAutoScroll();
				}
			
			return true;
		}
		
		//双指滑动：纵向上滑切换配色、下滑删除书籍，横向切换章节
		private void handleMultiTouchScroll(float distanceX, float distanceY,float lastTwoPointXDistance, float lastTwoPointYDistance) {
			// Cleared after an action fires, so only the next onDown can arm another two-finger
			// action.
			if (inDownAction)
			{
				if (yScrollSum >= xScrollSum) {//优先取y轴事件
					// Needs travel of at least 1/12 of the board height with the finger gap
					// changing less than 1/24 of the width, so pinches are skipped; e.g. height
					// 1200 and width 720 give 100 and 30 pixels.
					if (yScrollSum >= mReadingBoard.getHeight() / 12
							&& Math.abs(lastTwoPointYDistance - twoPointYDistance) < (mReadingBoard.getWidth() / 24)) {
						// Two fingers moving up switch the color scheme; moving down asks to
						// delete the book.
						if (distanceY > 0)
							mMainMenu.switchNextColorScheme();
						else{
							final AlertDialog alertDialog=new AlertDialog(MbookReaderActivity.this,"删除书籍","是否确认删除该书籍：《"+mBookInfo.bookName+"》");
							alertDialog.setCustomizeView(R.layout.remove_book_confirm_panel);
							alertDialog.setPositiveButton("确认删除", new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The book record is deleted and the reader closes.
									MbookAppDAO.get().delBookcase(mBookInfo.id);
									finish();
									alertDialog.cancel();
								}
							});
							alertDialog.setNegativeButton("取消返回", null);
							alertDialog.show();
						}
						inDownAction = false;
					}
				} else if (xScrollSum >= mReadingBoard.getWidth() / 12
						&& Math.abs(lastTwoPointXDistance - twoPointXDistance) < (mReadingBoard.getWidth() / 24)) {
					// Moving right (distanceX < 0) goes to the previous chapter; if no chapter
					// turn happens, the chapter dialog logic runs instead.
					if (distanceX < 0) {
						if (!mReadingBoard.turnPreviousChapter())
							showChapterListDialog();
					} else if (!mReadingBoard.turnNextChapter())
						showChapterListDialog();
					
					inDownAction = false;
				}
			}
		}
	} 
}
