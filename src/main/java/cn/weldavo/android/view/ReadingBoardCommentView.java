/*
 * A slide-in comment panel for the reader, with a book tab and a chapter tab, each backed by a
 * pull-to-refresh list and a paged CommentPageAdapter. show() creates both adapters and must run
 * before tab switching, paging or playback, since those all dereference the adapters. Comment
 * pages are fetched on the application's task executor and applied on the main thread through
 * MainHandler Notifiers, with one in-flight flag per tab. Text comments and press-and-hold voice
 * comments share the application's 15-second rate limit and go to NetService. Voice playback
 * downloads uncached clips before playing them, and both adapters are kept in step with the
 * playing comment id.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.weldavo.android.adapters.CommentPageAdapter;
import cn.weldavo.android.callback.OnPostCommentSucceededCallback;
import cn.weldavo.android.event.MainHandler;
import cn.weldavo.android.event.Notifier;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.CommentHolder;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.CommentUtil;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.voice.AdvancedCountdownTimer;
import cn.weldavo.android.voice.SpeexPlayer;
import cn.weldavo.android.voice.SpeexRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;

/**
 * Acts as the click listener for the panel, its own controls and the list-item buttons (both
 * adapters receive this instance), and as the scroll listener that pages both lists.
 */
public class ReadingBoardCommentView implements android.view.View.OnClickListener,AbsListView.OnScrollListener{
	
	/**
	 * Tab identifiers stored in curTab and passed to loadComment to choose between the book
	 * list/adapter and the chapter list/adapter.
	 */
	private static final int Tab_Book = 1;
	private static final int Tab_Chapter = 2;
	/**
	 * Number of comments requested per page, and also the minimum list size before onScroll starts
	 * fetching further pages.
	 */
	private static final int PAGE_SIZE = 10;
	private View mCommentViewContainer;
	private Button btn_tab_book;
	private Button btn_tab_chapter;
	private LinearLayout linear_comment_tab;
	
	private LinearLayout linear_text;
	private LinearLayout linear_audio;
	private EditText editor_comment_text;
	private ImageView image_text;
	private Button btn_comment_commit;
	private ImageView image_audio;
	private Button btn_comment_audio;
	
	private TextView txt_comment_null;
	
	private PullToRefreshListView list_book;

	private PullToRefreshListView list_chapter;
	
	private View mBookFooterView;
	private ProgressBar mBookProgressBar;
	private View mChapterFooterView;
	private ProgressBar mChapterProgressBar;
	
	private CommentPageAdapter bookAdapter;
	private CommentPageAdapter chapterAdapter;
	
	private Activity mCtx;
	private MbookReaderApplication mApp;
	private MainHandler mMainHandler;
	private NetService mNetService;
	private LayoutInflater mLayoutInflater;
	private Animation mSlideInAnim;
	private Animation mSlideOutAnim;
	private OnPostCommentSucceededCallback mOnPostCommentCallback;
	
	private boolean isChapterLoading = false;
	private boolean isBookLoading = false;
	/**
	 * Comment being replied to; null means a top-level comment, otherwise its id is sent as the
	 * referenced comment for text and voice posts.
	 */
	MbookCmreadProtobuf.ChapterComment currentComment = null;
	
	/**
	 * Both ids start at -1, so the first show() always sees a change and clears both adapters.
	 */
	private long mCurChapterId = -1;//章节评论
	private int mCurBookId =  -1;//书籍评论
	
	private int mPkgId;
	
	/**
	 * Decides which adapter the reply, play and control-bar clicks index into, and which tab a
	 * voice upload refreshes.
	 */
	private int curTab = Tab_Book;//1.书籍评论2，章节评论
	private ProgressDialog loadingTipDialog;
	
	/**
	 * Recording limit and tick interval in seconds, multiplied by 1000 when the countdown timer is
	 * built.
	 */
	private int MAX_VOICE_SECONDS = 60;
	private int DEFAULT_TIMER_INTERVAL = 1;//1秒
	private TextView mVoiceLeftSeconds;
	/**
	 * Whole seconds recorded so far, derived from countdown ticks and sent as audioDuration.
	 */
	private int mVoiceTime = 0;
	private AdvancedCountdownTimer mCountdownTimer = null;
	/**
	 * Set when the countdown reaches zero and stops recording itself, so a later finger lift does
	 * not stop and upload a second time.
	 */
	private boolean isTimerFinished = false;
	private PopupWindow mSpeakerVolumnPopwin;
	/**
	 * Filled lazily with the six bar views from the volume popup on the first volume update.
	 */
	private List<View> mVolumnBars = new ArrayList<View>();
	private AudioManager mAudioManager;
	
    /**
     * Id of the comment currently playing or paused; 0 after playback ends or a download fails.
     */
    private int currPlayCommentId;
    private int playPosition = 0;
	private boolean isPlaying = false;
	private SpeexPlayer speexPlayer = null;
	private SpeexRecorder speexRecorder = null;
	/**
	 * Name of the clip being recorded, built from the current time, then uploaded and deleted
	 * after a successful post.
	 */
	private String tmpVoiceFileName;
	
	/**
	 * Main-thread handler shared by the recorder, the player and the delayed upload timer.
	 */
	private Handler mVoiceHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SpeexRecorder.MSG_VOLUME:
				//更新进度条Progressbar
				int curVolumn = msg.getData().getInt("PCM_VOLUME",0);
				// A missing volume value is treated as 0, which leaves every bar blank.
				updateVoiceVolumnBars(curVolumn);
				break;
			case SpeexPlayer.MSG_PLAY_END://停止播放
				// Playback finished: clear the playing id, restore normal audio mode and set both
				// adapters to their paused state.
				isPlaying = false;
				currPlayCommentId = 0;
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				bookAdapter.setPause();
				chapterAdapter.setPause();
				break;
			// Code 13 is the message stopAndUploadVoiceComment's timer task posts; the upload
			// AsyncTask must be created and executed here on the main thread.
			case 13:
				UploadVoiceComment uploadVoiceComment = new UploadVoiceComment();
				uploadVoiceComment.execute(new String[]{tmpVoiceFileName});
				break;
			}
		}
	};

	/**
	 * Handed to both adapters along with headCache; on its message code it redraws both lists.
	 */
	private UIHandler coverHandler = new UIHandler();
	//头像图片的缓存容器
	private Map<String,Bitmap> headCache = new HashMap<String,Bitmap>();

	private static final int Head_Cover_DownSecusess = 1189846;
	private CommentUtil headUtil;
	
	
	private final class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Head_Cover_DownSecusess:
				bookAdapter.notifyDataSetChanged();
				chapterAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	public View getmCommentViewContainer() {
		return mCommentViewContainer;
	}
	
	/**
	 * True while the text editor holds focus, so callers can tell whether the user is typing a
	 * comment.
	 */
	public boolean isTxtCommentEditing() {
		return editor_comment_text.isFocused();
	}

	public void discardCommentEditorFocus() {
		editor_comment_text.clearFocus();
	}

	/**
	 * initView must run before setListeners, because the listeners attach to views that initView
	 * looks up; the adapters are created later, in show().
	 */
	public ReadingBoardCommentView(Activity ctx) {
		mCtx = ctx;
		mApp = (MbookReaderApplication) ctx.getApplication();
		mMainHandler = mApp.getMainHandler();
		mPkgId = mApp.getPkgId();
		mNetService = NetService.get();
		mAudioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
		initView();
		setListeners();
		Paths.getHeadCoverDirectory();
		headUtil = new CommentUtil();
	}

	/**
	 * Inflates the panel and gives each list its own footer with a progress bar, which loadComment
	 * shows during a fetch and hides when it ends.
	 */
	private void initView() {
		mLayoutInflater = LayoutInflater.from(mCtx);
		mCommentViewContainer = mLayoutInflater.inflate(
				R.layout.reading_board_comment, null);
		
		btn_tab_book=(Button) mCommentViewContainer.findViewById(R.id.btn_comment_tab_book);
		btn_tab_chapter=(Button) mCommentViewContainer.findViewById(R.id.btn_comment_tab_chapter);
		linear_comment_tab=(LinearLayout) mCommentViewContainer.findViewById(R.id.linear_comment_tab);
		linear_text=(LinearLayout) mCommentViewContainer.findViewById(R.id.linear_comment_text);
		linear_audio=(LinearLayout) mCommentViewContainer.findViewById(R.id.linear_comment_audio);
		editor_comment_text=(EditText) mCommentViewContainer.findViewById(R.id.editor_comment_text);
		image_text=(ImageView) mCommentViewContainer.findViewById(R.id.image_comment_text);
		btn_comment_commit=(Button) mCommentViewContainer.findViewById(R.id.btn_comment_commit);
		image_audio=(ImageView) mCommentViewContainer.findViewById(R.id.image_comment_audio);
		btn_comment_audio=(Button) mCommentViewContainer.findViewById(R.id.btn_comment_audio);
		txt_comment_null=(TextView) mCommentViewContainer.findViewById(R.id.txt_comment_null);
		list_book=(PullToRefreshListView) mCommentViewContainer.findViewById(R.id.list_comment_book);
		mBookFooterView = mLayoutInflater.inflate(R.layout.reading_board_comment_footer, null);
		mBookProgressBar = (ProgressBar) mBookFooterView.findViewById(R.id.progressBar);
		list_book.addFooterView(mBookFooterView);
		
		// Pulling down reloads the book list from page 1; the old rows are dropped only when the
		// reply arrives.
		list_book.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				loadComment(Tab_Book,true);
			}
		});
		
		list_chapter=(PullToRefreshListView) mCommentViewContainer.findViewById(R.id.list_comment_chapter);
		mChapterFooterView = mLayoutInflater.inflate(R.layout.reading_board_comment_footer, null);
		mChapterProgressBar = (ProgressBar) mChapterFooterView.findViewById(R.id.progressBar);
		list_chapter.addFooterView(mChapterFooterView);

		list_chapter.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				loadComment(Tab_Chapter,true);
			}
		});
		// Voice recording is driven by press and release on this button rather than by a click.
		btn_comment_audio.setOnTouchListener(mPressedToRecordVoiceCommentListener);
	}

	 View.OnTouchListener mPressedToRecordVoiceCommentListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN starts recording after the login and rate-limit checks; ACTION_UP stops
			// and uploads unless the countdown already did.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Without a logged-in user only the login dialog opens; nothing is recorded and
				// the press is not retried after login.
				if (mApp.getUserInfo() == null) {
					new LoginPopupWindow(mCtx, mApp, 0,true,null).showLoginDialog();
				} else {
					if (mApp.mLastCommentInReadingBoardTimestamp != 0)
						if ((System.currentTimeMillis() - mApp.mLastCommentInReadingBoardTimestamp)/ 1000 <= 15) {
							mApp.showToastMsg("您发表评论的速度太快了,歇歇吧.");
							return false;
						}
					// The timestamp is taken when recording starts; stopAndUploadVoiceComment
					// resets it to 0 if the clip turns out too short.
					mApp.mLastCommentInReadingBoardTimestamp = System.currentTimeMillis();
					startRecordVoiceComment();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (speexRecorder != null && speexRecorder.isRecording()) {
					// 防止已经自动结束录音并限制时长后，又出发抬起事件导致bug
					if (!isTimerFinished) stopAndUploadVoiceComment();
				}
				break;
			}
			// Returning false leaves the event unconsumed, so the Button's own touch handling runs
			// as well.
			return false;
		}
	};
	
	/**
	 * Used only to delay the voice upload message after recording stops.
	 */
	public Timer mTimer = new Timer();

	private void setListeners() {
		mCommentViewContainer.setOnClickListener(this);
		btn_tab_book.setOnClickListener(this);
		btn_tab_chapter.setOnClickListener(this);
		image_text.setOnClickListener(this);
		image_audio.setOnClickListener(this);
		btn_comment_commit.setOnClickListener(this);
		list_book.setOnScrollListener(this);
		list_chapter.setOnScrollListener(this);
	}

	/**
	 * Called each time show() creates an adapter; it reloads both slide animations.
	 */
	private void initAnimations() {
		mSlideInAnim = AnimationUtils.loadAnimation(mCtx,
				R.anim.reading_board_comment_slide_bottom_in);
		mSlideOutAnim = AnimationUtils.loadAnimation(mCtx,
				R.anim.reading_board_comment_slide_bottom_out);
	}

	public boolean isShowing() {
		return mCommentViewContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the panel on the book tab with the text editor, keeps cached pages when the book or
	 * chapter is unchanged, and otherwise starts loading book comments.
	 */
	public void show(long chapterId,int bookNo) {
		//加载书籍评论信息
		if(bookAdapter==null){
			initAnimations();
			this.bookAdapter = new CommentPageAdapter(false,list_book,mCtx,headUtil,mLayoutInflater,
					this,headCache,coverHandler);
			list_book.setAdapter(bookAdapter);
		}
		// A fresh show always starts as a top-level comment, not as a reply.
		currentComment = null;
		linear_audio.setVisibility(View.GONE);
		linear_text.setVisibility(View.VISIBLE);
		curTab = Tab_Book;
		list_book.setVisibility(View.VISIBLE);
		list_chapter.setVisibility(View.GONE);
		if(chapterAdapter==null){
			initAnimations();
			this.chapterAdapter = new CommentPageAdapter(false,list_chapter,mCtx,headUtil,mLayoutInflater,
					this,headCache,coverHandler);
			list_chapter.setAdapter(chapterAdapter);
		}
		
		linear_comment_tab.setVisibility(View.VISIBLE);
		//书籍或章节已改变时，清空对应的评论数据
		if(bookNo!=mCurBookId)
					//要求到adapter中清空数据
					bookAdapter.clearCommentPages();
		if (chapterId != mCurChapterId) 
				chapterAdapter.clearCommentPages();

		mCurChapterId = chapterId;
		mCurBookId = bookNo;
		// The panel slides in and is then forced visible, which isShowing() checks.
		MiscUtil.animate(mCommentViewContainer, mSlideInAnim, View.VISIBLE);
		mCommentViewContainer.setVisibility(View.VISIBLE);

		// Pages already in the book adapter are reused without a network call.
		if (bookAdapter.getCount() > 0) {
			mBookFooterView.setVisibility(View.GONE);
			mBookProgressBar.setVisibility(View.GONE);
			txt_comment_null.setVisibility(View.GONE);
		} else {
			loadComment(Tab_Book,false);
		}
	}
	
	/**
	 * Fetches the next page for a tab, or page 1 when isClearData is true, and shows the footer
	 * spinner meanwhile.
	 */
	private void loadComment(int tab,boolean isClearData) {
		// A second request for a tab that is still loading is dropped, which matters because
		// onScroll can fire many times during one fetch.
		if ((isBookLoading && tab == Tab_Book) || (isChapterLoading && tab == Tab_Chapter))
			return;
		if (tab == Tab_Book) {
			mBookFooterView.setVisibility(View.VISIBLE);
			mBookProgressBar.setVisibility(View.VISIBLE);
			isBookLoading = true;
		} else {
			mChapterFooterView.setVisibility(View.VISIBLE);
			mChapterProgressBar.setVisibility(View.VISIBLE);
			isChapterLoading = true;
		}
		mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			@Override
			public void run() {
				// Book requests send chapter id 0; only the chapter tab sends mCurChapterId, and
				// the type is 2 for both.
				long chapterId = 0;
				int type = 2;
				int pageNo = 0;
				if (tab == Tab_Book) {
					// A refresh resets the page counter so the request asks for page 1; with the
					// adapter on page 3 and no refresh, page 4 is requested.
					if(isClearData)bookAdapter.setmCurPageNo(0);
						pageNo = bookAdapter.getmCurPageNo()+1;
				}else {
					if(isClearData)chapterAdapter.setmCurPageNo(0);
						chapterId = mCurChapterId;
						pageNo = chapterAdapter.getmCurPageNo()+1;
				}
				// Runs on the executor thread; a null page means the request failed.
				MbookCmreadProtobuf.ChapterCommentPage commentPage = mNetService.getReadBoardCommentPage(mCurBookId,chapterId, type, pageNo,
						PAGE_SIZE);
				// UI changes and adapter updates happen in the Notifier, which is delivered
				// through the main handler.
				mMainHandler.sendMessage(new Notifier<Void>() {
					@Override
					public void onNotified() {
						if (tab == Tab_Book) {
							list_book.onRefreshComplete();
							mBookFooterView.setVisibility(View.GONE);
							mBookProgressBar.setVisibility(View.GONE);
						} else {
							list_chapter.onRefreshComplete();
							mChapterFooterView.setVisibility(View.GONE);
							mChapterProgressBar.setVisibility(View.GONE);
						}
						// On a refresh this tab's adapter is cleared only after the reply arrives, so
						// the old rows stay on screen while the request runs.
						if(isClearData)
							{
								if (tab == Tab_Book) bookAdapter.clearCommentPages();
								else chapterAdapter.clearCommentPages();
							}
						// A non-empty page is appended; an empty page shows the placeholder only
						// if the tab has no rows at all.
						if (commentPage != null) {
							if (commentPage.getCommentCount() > 0) {
								if (tab == Tab_Book) {
									bookAdapter.addCommentPage(commentPage,true);
								} else {
									chapterAdapter.addCommentPage(commentPage,true);
								}
								txt_comment_null.setVisibility(View.GONE);
							} else {
								if (tab == Tab_Book) {
									if (bookAdapter.getCount() == 0) {
										txt_comment_null.setText("本书暂时没有评论,赶紧发表争当第一吧");
										txt_comment_null.setVisibility(View.VISIBLE);
									} else {
										txt_comment_null.setVisibility(View.GONE);
									}
								} else {
									if (chapterAdapter.getCount() == 0) {
										txt_comment_null.setVisibility(View.VISIBLE);
										txt_comment_null.setText("本章暂时没有评论");
									} else {
										txt_comment_null.setVisibility(View.GONE);
									}
								}
							}
						} else {
							// On failure the existing rows stay and only a toast is shown.
							mApp.showToastMsg("网络异常,评论加载失败");
						}
						// The loading flag is cleared last, after success or failure, so the next
						// scroll or refresh can fetch again.
						if (tab == Tab_Book) {
							isBookLoading = false;
						} else {
							isChapterLoading = false;
						}
					}
				});
			}
		});
	}

	/**
	 * Stops or pauses any playing clip before sliding the panel out.
	 */
	public void hide() {
		stopVoicePlayer();
		MiscUtil.animate(mCommentViewContainer, mSlideOutAnim, View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_comment_tab_book://选择书籍评论
			curTab = Tab_Book;
			linear_audio.setVisibility(View.GONE);
			linear_text.setVisibility(View.VISIBLE);
			linear_comment_tab.setBackgroundResource(R.drawable.reading_comment_item_book);
			list_book.setVisibility(View.VISIBLE);
			list_chapter.setVisibility(View.GONE);
			txt_comment_null.setVisibility(View.GONE);
			// Switching tabs reuses loaded pages and loads only when the adapter is missing or
			// empty.
			if (bookAdapter != null && bookAdapter.getCount() > 0) {
				mBookFooterView.setVisibility(View.GONE);
				mBookProgressBar.setVisibility(View.GONE);
			} else {
				loadComment(Tab_Book,false);
			}
			break;
		case R.id.btn_comment_tab_chapter://选择章节评论
			curTab = Tab_Chapter;
			linear_audio.setVisibility(View.GONE);
			// On the chapter tab both inputs stay hidden until a reply or the keyboard brings the
			// text input back.
			linear_text.setVisibility(View.GONE);
			linear_comment_tab.setBackgroundResource(R.drawable.reading_comment_item_chapter);
			list_book.setVisibility(View.GONE);
			list_chapter.setVisibility(View.GONE);
			txt_comment_null.setVisibility(View.GONE);
			// A chapter id of 0 or less means there is no chapter to query, so only the
			// no-comments text is shown.
			if (mCurChapterId > 0) {
				list_chapter.setVisibility(View.VISIBLE);
				if (chapterAdapter != null && chapterAdapter.getCount() > 0) {
					mChapterFooterView.setVisibility(View.GONE);
					mChapterProgressBar.setVisibility(View.GONE);
				} else {
					loadComment(Tab_Chapter,false);
				}
			} else {
				txt_comment_null.setText("本章暂时没有评论");
				txt_comment_null.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.image_comment_text://切换到语音输入
			linear_audio.setVisibility(View.VISIBLE);
			linear_text.setVisibility(View.GONE);
			hideKeyBoard();
			break;
		case R.id.btn_comment_commit:
			// Surrounding whitespace is trimmed before the length and duplicate checks in
			// commitTextComment.
			String content = editor_comment_text.getText().toString().trim();
			commitTextComment(content);
			break;
		case R.id.image_comment_audio://切换到文字输入
			linear_audio.setVisibility(View.GONE);
			linear_text.setVisibility(View.VISIBLE);
			showKeyBoard();
			break;
		//评论控制
case R.id.relative_reading_comment_item_comments_host:
case R.id.relative_reading_comment_item_comment_replys:	
	//点击回复控制栏时改变 点赞，回复等控件的可见性;
	setReplyControlLayoutVisibles(v);
	break;
case R.id.btn_reading_comment_item_reply_up://点赞评论
	thumUpComment(v);
	break;
case R.id.btn_reading_comment_item_reply_report://举报不良
	headUtil.reportBadComment(mCtx,mApp,v,mNetService);
	break;
case R.id.btn_reading_comment_item_reply_reply://回复评论
	// The holder's position indexes into whichever adapter the current tab shows.
	CommentHolder replyHolder = (CommentHolder) v.getTag();
	if (curTab == Tab_Book) {
		currentComment = bookAdapter.getItem(replyHolder.position);
	} else {
		currentComment = chapterAdapter.getItem(replyHolder.position);
	}
	showKeyBoard();
	break;
case R.id.btn_reading_comment_item_play_reply://播放
case R.id.btn_reading_comment_item_play_host://播放
		String audioUrl = "";
		CommentHolder itemHolder = (CommentHolder)v.getTag();
		playPosition = itemHolder.position;
		int commentId = 0;
		if(curTab==Tab_Book)
		{
			// replyId -1 means the host comment's own clip; any other value plays the clip of the
			// comment it references.
			if(itemHolder.replyId == -1)
			{
				commentId =	bookAdapter.getItem(playPosition).getId();
				audioUrl = bookAdapter.getItem(playPosition).getAudioUrl();
			}
			else
			{
				commentId =	bookAdapter.getItem(playPosition).getReferencedComment().getId();
				audioUrl =	bookAdapter.getItem(playPosition).getReferencedComment().getAudioUrl();
			}
		}
		else
		{
			if(itemHolder.replyId == -1)
			{
				commentId =	chapterAdapter.getItem(playPosition).getId();
				audioUrl =	chapterAdapter.getItem(playPosition).getAudioUrl();
			}
			else
			{
				commentId =	chapterAdapter.getItem(playPosition).getReferencedComment().getId();
				audioUrl = chapterAdapter.getItem(playPosition).getReferencedComment().getAudioUrl();
			}
		}
		
		//暂停当前播放语音
		if (isPlaying) {
			// 如果当前正在播放
			if (currPlayCommentId == commentId) 
			{//如果暂停的语音和当前正播放的语音id相同,则只暂停播放
				speexPlayer.pausePlay();
				isPlaying = false;
				bookAdapter.setPause();
				chapterAdapter.setPause();
			}
			else//如果不同，则暂停当前正播放的语音，并播放语音
			{
				if (isPlaying)
				{
					speexPlayer.pausePlay();
					isPlaying = false;
					bookAdapter.setPause();
					chapterAdapter.setPause();
				} 
				currPlayCommentId = commentId;
				//检查当前要操作的语音是否存在
				String vioceFilePath =  Paths.getVoiceCommentDirectoryPath() +commentId+".spx";
				loadAndPlayVoiceComment(audioUrl,vioceFilePath);
			}
		} else { // 如果是暂停状态
			if (currPlayCommentId == commentId) {
				speexPlayer.continuePlay();
				isPlaying = true;
				bookAdapter.setPlayingCommentId(currPlayCommentId);
				chapterAdapter.setPlayingCommentId(currPlayCommentId);
				} 
			else 
			{
				currPlayCommentId = commentId;
				String vioceFilePath =  Paths.getVoiceCommentDirectoryPath() + commentId +".spx";
				this.loadAndPlayVoiceComment(audioUrl,vioceFilePath);
			} 
		}
		break;
	}
}
	/**
	 * Plays the cached file at once, or downloads it first through GetVoiceCommentAndPlay, which
	 * then plays it on success.
	 */
	private void loadAndPlayVoiceComment(String audioUrl,String vioceFilePath )
	{
		boolean isVoiceFileCached = new File(vioceFilePath).exists();
		if (!isVoiceFileCached) 
			{//如果当前要播放的文件未下载到本地，则先下载，再播放
			  new GetVoiceCommentAndPlay().execute(new String[]{audioUrl,vioceFilePath});
			} 
		else {// 如果要播放的语音文件已经下载到本地，则直接进行播放
			bookAdapter.setPlayingCommentId(currPlayCommentId);
			chapterAdapter.setPlayingCommentId(currPlayCommentId);
			playVoiceComment(1, vioceFilePath);
	       }
	}
	/**
	 * Sends a thumbs-up for the tagged comment; without a login it shows the login dialog and
	 * calls itself again after a successful login.
	 */
	private void thumUpComment(View v)
	{
			if (mApp.getUserInfo() == null) {
				LoginPopupWindow.LoginResult loginCallback = new LoginPopupWindow.LoginResult() {
					@Override
					public void callbackForResult(boolean result,
							boolean isUserCanceled) {
						if (result && !isUserCanceled) {
							thumUpComment(v);
						}
					}
				};
				new LoginPopupWindow(mCtx, mApp, 0,true, loginCallback).showLoginDialog();
			} else {
				mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
					@Override
					public void run() {
						CommentHolder holder = (CommentHolder)v.getTag();
						// The network call runs on the executor thread; the result codes handled
						// below are 0 for a network error, 1 for success and 2 for a repeat vote.
						final int result = mNetService.thumUpReportComment(holder.commentId, mApp.getUserInfo().getUserNo(), 1);
						mApp.getMainHandler().sendMessage(new Notifier<Void>() {
							@Override
							public void onNotified() {
								switch (result) {
								case 0:
									mApp.showToastMsg("网络异常,操作失败,请重试.");
									break;
								case 1: {
									Button b = (Button) v;
									// The button label holds the count and is raised in place, so
									// "7" becomes "8"; both adapters are told so their data stays
									// in step.
									b.setText(String.valueOf(Integer.parseInt(b.getText().toString()) + 1));
									bookAdapter.notifyGoodCountChange(holder.commentId);
									chapterAdapter.notifyGoodCountChange(holder.commentId);
									}
									break;
								case 2:
									mApp.showToastMsg("重复打分无效.");
									break;
								default:
									break;
								}
							}
						});
					
					}
				});
			}
	}
	/**
	 * Hides the soft keyboard only when the activity has a focused view whose window token can be
	 * used.
	 */
	private void hideKeyBoard() {
		InputMethodManager im = (InputMethodManager) editor_comment_text
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mCtx.getCurrentFocus() != null)
			im.hideSoftInputFromWindow(mCtx.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**点击回复控制栏时改变 点赞，回复等控件的可见性*/
	public void setReplyControlLayoutVisibles(View v)
	{
		// If the row's control bar is already open, -1 closes every bar; otherwise the adapter
		// opens the bar at this row's position.
		CommentHolder holder =(CommentHolder) v.getTag();
			if(curTab == Tab_Book)
			{
			 if(holder.linear_reply_control.getVisibility()==View.VISIBLE)
			  bookAdapter.setReplyControlLayoutVisivible(-1,true);
			 else
			  bookAdapter.setReplyControlLayoutVisivible(holder.position,false);
			}
			else
			{
				if(holder.linear_reply_control.getVisibility()==View.VISIBLE)
				  chapterAdapter.setReplyControlLayoutVisivible(-1,true);
				 else
				  chapterAdapter.setReplyControlLayoutVisivible(holder.position,false);
			}
	}
	/**
	 * Focuses the editor and toggles the keyboard; on the chapter tab it also reveals the text
	 * input, which is otherwise hidden there.
	 */
	private void showKeyBoard(){
		if(curTab==Tab_Chapter)
		{
			linear_text.setVisibility(View.VISIBLE);
			linear_audio.setVisibility(View.GONE);
		}
			editor_comment_text.requestFocus();
			editor_comment_text.setFocusable(true);
	        InputMethodManager m = (InputMethodManager)editor_comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Toggling shows the keyboard when it is hidden.
	        m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			// Any open control bar on the current tab is closed once the user starts typing.
			if(curTab == Tab_Book)
			 bookAdapter.setReplyControlLayoutVisivible(-1,true);
			else
			 chapterAdapter.setReplyControlLayoutVisivible(-1,true);
	}
	
	/**
	 * Checks run in this order: at least 5 characters, the 15-second rate limit, not the same text
	 * as the last post, then login.
	 */
	private void commitTextComment(String content) {
		// 判断输入的内容长度
		if (content.length() < 5) {
			mApp.showToastMsg("评论内容不能少于5个字.");
			return;
		}
		if (mApp.mLastCommentInReadingBoardTimestamp != 0)
			if ((System.currentTimeMillis() - mApp.mLastCommentInReadingBoardTimestamp)
					/ 1000 <= 15) {
				mApp.showToastMsg("您发表评论的速度太快了,歇歇吧.");
				return;
			}
		if (content.equals(mApp.mLastCommentText)) {
			mApp.showToastMsg("评论内容不能重复");
			return;
		}

		// The -1 starting id, or any id of 0 or less, is sent as chapter 0.
		if (mCurChapterId <= 0) {
			mCurChapterId = 0;
		}
		int referencedCommentId = 0;
		if (currentComment != null) {//如果不是直接评论，则肯定有评论词条
			referencedCommentId = currentComment.getId();
		} 
		// Copied to a final local because the login callback below captures it.
		final int referencedCommentIds = referencedCommentId;
		// When login is needed, the post happens in the callback without recording the timestamp
		// or text used by the rate and duplicate checks.
		if (mApp.getUserInfo() == null) {
			LoginPopupWindow.LoginResult loginCallback = new LoginPopupWindow.LoginResult() {
				@Override
				public void callbackForResult(boolean result,boolean isUserCanceled) {
					if (result && !isUserCanceled) {
						// 2 登陆成功后进行评论提交操作
						postComment(mApp.getUserInfo().getUserNo(), referencedCommentIds,content);
					}
				}
			};
			new LoginPopupWindow(mCtx, mApp, 0,true, loginCallback).showLoginDialog();
		}// 1 未登陆自动弹出登录框进行登陆
		else {
			// Timestamp and text are recorded before the network call; postComment clears both
			// again if the post fails.
			mApp.mLastCommentInReadingBoardTimestamp = System.currentTimeMillis();
			mApp.mLastCommentText = content;
			postComment(mApp.getUserInfo().getUserNo(), referencedCommentIds,	content);
		}
	}
	public void clearHeadCoverCache()
	{
		headCache.clear();
	}
	/**
	 * Posts the text on the executor thread and handles the returned id on the main thread.
	 */
	private void postComment(final int creatorNo,
			final int referencedCommentId, final String content) {
		mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			@Override
			public void run() {
				final int commentId = mNetService.postTextComment(mCurBookId,
						mCurChapterId, creatorNo, referencedCommentId, content);
				hideKeyBoard();
				mMainHandler.sendMessage(new Notifier<Void>() {
					@Override
					public void onNotified() {
						// A positive id means the post succeeded: the reply target and editor are
						// cleared and both tabs are reloaded from page 1.
						if (commentId > 0) 
						{//发表评论成功并刷新图书评论校准图书页码数
							currentComment = null;
							txt_comment_null.setVisibility(View.GONE);
							editor_comment_text.setText("");
							if (curTab == Tab_Chapter) 
							{
								linear_audio.setVisibility(View.GONE);
								linear_text.setVisibility(View.GONE);
							}
							MiscUtil.hideKeyboard(mCtx);
							loadComment(Tab_Chapter, true);
							loadComment(Tab_Book, true);
							mApp.showToastMsg("发表评论成功");
							// 通知父页面，发表评论成功
							if (mOnPostCommentCallback != null) 
							{
								mOnPostCommentCallback.onPostCommentSucceeded();
							}
						} else {
							// Nothing was posted, so a retry with the same text is not too fast
							// nor a repeat.
							mApp.mLastCommentInReadingBoardTimestamp = 0;
							mApp.mLastCommentText = null;
							mApp.showToastMsg("网络异常,发表评论失败,请稍后重试.");
						}
					}
				});
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {	
	}

	/**
	 * Requests the next page when fewer than five rows remain below the view: with 20 items, first
	 * visible 12 and 4 visible, 12+4+5=21 > 20, so it loads.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{

		// Requiring at least PAGE_SIZE items keeps a list shorter than a full page from triggering
		// a fetch.
		if ((curTab == Tab_Book) && (bookAdapter != null)
				&& (bookAdapter.hasMoreComments()) 
				&& (totalItemCount >= PAGE_SIZE)
				&& ((firstVisibleItem + visibleItemCount + 5) > totalItemCount)) 
		{
			loadComment(Tab_Book,false);
		} else if ((curTab == Tab_Chapter)
				&& (chapterAdapter != null)
				&& (chapterAdapter.hasMoreComments())
				&& (totalItemCount >= PAGE_SIZE)
				&& ((firstVisibleItem + visibleItemCount + 5) > totalItemCount)) 
		{
			loadComment(Tab_Chapter,false);
		}
	}
	
	/**
	 * Uploads the recorded clip with book, chapter, creator, file name, duration and reply id; a
	 * non-zero result counts as success.
	 */
	class UploadVoiceComment extends AsyncTask<String,Integer,Integer>
	{
		@Override
		protected Integer doInBackground(String... strings) {
			// The only argument is the file name, resolved against the voice comment directory.
			String voiceFileName = strings[0];
			String voiceFileFullPath = Paths.getVoiceCommentDirectoryPath() + voiceFileName;
			int replyNo = 0;
			if(currentComment!=null)
			{
				replyNo = currentComment.getId();
				}
			//参数1。第一个请求的参数2.文件路径
			Map<String,String> param = new HashMap<String ,String>();
			param.put("bookNo",String.valueOf(mCurBookId));
		 	param.put("chapterId", String.valueOf(mCurChapterId));
		 	param.put("creatorNo", String.valueOf(mApp.getUserNo()));
		 	param.put("audioName", voiceFileName);
		 	param.put("audioDuration", String.valueOf(mVoiceTime));
		 	param.put("referencedCommentId", String.valueOf(replyNo));
			return mNetService.postVoiceComment(param,voiceFileFullPath);
		}
		/**
		 * On success the reply target is cleared, the recorded clip is deleted and the current tab
		 * reloads from page 1.
		 */
		protected void onPostExecute(Integer result) {
			if(result!=0)
			{
				//将评论id置为空
				currentComment = null;
				if(curTab == Tab_Chapter)
				{
				 linear_text.setVisibility(View.GONE);
				 linear_audio.setVisibility(View.GONE);
				}
				mApp.showToastMsg("发表语音评论成功!");
				//删除当前语音评论缓存
	    	       	String tmpVoiceFilePath = Paths.getVoiceCommentDirectoryPath() +tmpVoiceFileName;
	    	      	File tmpVoiceFile = new File(tmpVoiceFilePath);
	    	      	if(tmpVoiceFile.exists()) tmpVoiceFile.delete();
	    	      	//刷新语音评论
	    	       	loadComment(curTab,true);
			}
			else
			{
				mApp.showToastMsg("发表语音评论失败!");
			}
		}
	}
	
	/**
	 * Downloads a clip to the given path and plays it; the arguments are the audio URL and the
	 * target path, and "-1" signals failure.
	 */
	class GetVoiceCommentAndPlay extends AsyncTask<String,Integer,String>
	{
		@Override
		protected void onPreExecute() {
			// The progress dialog is created once and reused for later downloads.
			if (loadingTipDialog == null) {
				loadingTipDialog = new ProgressDialog(mCtx);
				loadingTipDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
				loadingTipDialog.setMessage("语音提取中...");
				}
			loadingTipDialog.show();
		}
		@Override
		protected String doInBackground(String... strings) {
			String audioUrl = strings[0];
			String voiceFilePath = strings[1];
			String vioceFileFullPath = mNetService.loadVioceCommentFile(new HttpGet(),audioUrl,voiceFilePath);
			return vioceFileFullPath;			
		}

		@Override
		protected void onPostExecute(String result) {
			loadingTipDialog.dismiss();
				if(!"-1".equals(result))
				{
					File file = new File(result);
					// Play only when the file really exists after the download.
					if(file.exists())
					{//播放语音
						bookAdapter.setPlayingCommentId(currPlayCommentId);
						chapterAdapter.setPlayingCommentId(currPlayCommentId);
						playVoiceComment(1,result);
					}
				}
				else
				{
					// Clearing the id makes the next tap on this comment try the download again
					// instead of resuming.
					currPlayCommentId = 0;
					mApp.showToastMsg("提取语音失败，请稍后再试！");
				}
		}
	}
	/**
	 * Lazily builds the popup and timer, names a new clip file, starts the recorder on its own
	 * thread, restarts the countdown and shows the volume popup.
	 */
	private void startRecordVoiceComment() {
		if (mVoiceLeftSeconds == null) {
			initSpeakerVolumnPopwin();
		}
		tmpVoiceFileName = System.currentTimeMillis()+".spx";
			if (mCountdownTimer == null) {
				// Built once and restarted with reset() for every recording; it counts 60000 ms in
				// 1000 ms ticks.
				mCountdownTimer = new AdvancedCountdownTimer(MAX_VOICE_SECONDS * 1000,DEFAULT_TIMER_INTERVAL * 1000) {
					@Override
					public void onTick(long millisUntilFinished, int percent) {
						mVoiceLeftSeconds.setText("倒计时 :  "+ millisUntilFinished /1000 + "  秒");
						// Elapsed whole seconds: 57400 ms left gives 57, so mVoiceTime becomes 60
						// - 57 = 3.
						mVoiceTime = (int) (MAX_VOICE_SECONDS - millisUntilFinished /1000);
					}

					@Override
					public void onFinish() {
						// At the limit the recording stops and uploads by itself with the full 60
						// seconds as its duration.
						isTimerFinished = true;
						mVoiceTime = MAX_VOICE_SECONDS;
						mVoiceLeftSeconds.setText("倒计时 :  " + "0  秒");
						stopAndUploadVoiceComment(); // 倒计时结束，自动停止声音录制，开始上传（异步）
					}
				};
			}
			
		mVoiceTime = 0;
		// The recorder is reused and only pointed at the new file name and handler.
		if (speexRecorder == null) {
			speexRecorder = new SpeexRecorder(tmpVoiceFileName,mVoiceHandler);
			} 
		else {
			speexRecorder.setToSaveFileName(tmpVoiceFileName);
			speexRecorder.setVolumeHandler(mVoiceHandler);
			}

		// The recorder runs on a new thread, and setRecording(true) is called after that thread
		// starts.
		Thread th = new Thread(speexRecorder);
		th.start();
		isTimerFinished = false;// 重置变量；
		mCountdownTimer.reset();
		speexRecorder.setRecording(true);
		showSpeakerVolumnPopwin();
	 }

	/**
	 * Stops recording and the countdown; clips shorter than 3 seconds are dropped and the
	 * rate-limit timestamp is cleared so the user can record again at once.
	 */
	private void stopAndUploadVoiceComment() {
		speexRecorder.setRecording(false);
		mCountdownTimer.cancle();
		dismissSpeakerVolumnPopwin();
		if (mVoiceTime < 3) {
			mApp.showToastMsg("语音评论时长不能少于3秒哦.");
			mApp.mLastCommentInReadingBoardTimestamp = 0;
			return;
		}
		// After 1500 ms the timer thread posts code 13, and mVoiceHandler then starts the upload
		// on the main thread.
		mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						Message message = new Message();
						message.what = 13;
						mVoiceHandler.sendMessage(message);
					}

				}, 1500L);
	}
	
	/**
	 * 播放语音评论（无论是否已下载到本地，都走到这里，统一播放）
	 *  playMode 播放模式 , 2:听筒播放 ; others：扬声器播放
	 */
	private void playVoiceComment(int playMode, String filenPath) {

		// Sets the music stream to its current level with FLAG_PLAY_SOUND, so the level itself
		// does not change.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_PLAY_SOUND);
		// 选择播放模式
		if (playMode == 2) {// 听筒
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		}
		else  // 默认扬声器模式
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		
		// A new player is made for every playback; the previous one is not reused.
		speexPlayer = new SpeexPlayer(filenPath,mVoiceHandler);
		speexPlayer.startPlay();
		isPlaying = true;
	 }
	
	/**
	 * The popup is not focusable and accepts outside touches, so it does not take focus from the
	 * activity while recording.
	 */
	private void initSpeakerVolumnPopwin() {
		View contentView = mLayoutInflater.inflate(R.layout.speaker_volumn_layer, null);
		mVoiceLeftSeconds = (TextView) contentView.findViewById(R.id.tvAudioLeftSeconds);
		mSpeakerVolumnPopwin = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mSpeakerVolumnPopwin.setFocusable(false);
		mSpeakerVolumnPopwin.setOutsideTouchable(true);
		}
 
	private void showSpeakerVolumnPopwin() {
		if (mVoiceLeftSeconds == null) {
			initSpeakerVolumnPopwin();
			}
			// The countdown label is reset to the full 60 seconds before each recording.
			mVoiceLeftSeconds.setText("倒计时 :  60  秒");
			mSpeakerVolumnPopwin.showAtLocation(btn_comment_audio,
					Gravity.CENTER, 0, 0);
		}

	private void dismissSpeakerVolumnPopwin() {
		if (mSpeakerVolumnPopwin != null) {
			mSpeakerVolumnPopwin.dismiss();
		}
	}
	
	/**
	 * Fills one bar per 10 volume units, capped at six: 37 fills 3 bars and leaves 3 blank, and 75
	 * gives 7, which is cut to 6.
	 */
	private void updateVoiceVolumnBars(int currVolumn) {
		// mVolumnBars 也应该只初始化一次
		if (mVolumnBars.isEmpty()) {
			View contentView = mSpeakerVolumnPopwin.getContentView();
			mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_first));
			mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_second));
			mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_thrid));
			mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_four));
			mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_five));
			mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_six));
		}
		int reange = currVolumn / 10; // 声音大小，每10为一格，最多6格
		if (reange > 6) {
			reange = 6;
		}
		for (int i = 0; i < reange; i++)
		{
			mVolumnBars.get(i).setBackgroundColor(mCtx.getResources().getColor(R.color.volumn_fill));
		}
		for (int i = reange; i < mVolumnBars.size(); i++)
		{
			mVolumnBars.get(i).setBackgroundColor(mCtx.getResources().getColor(R.color.volumn_blank));
		}
		
	}
	
	/** 停止语音播放，释放播放资源 */
	public void stopVoicePlayer() {
		// Pauses only while playing, but always resets the audio mode to normal, even when nothing
		// is playing.
		if (isPlaying) {
			speexPlayer.pausePlay();
			isPlaying = false;
			bookAdapter.setPause();
			chapterAdapter.setPause();
		}
		if (mAudioManager != null) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
}
