/*
 * Shows the replies to one comment, whose id arrives as the COMMENT_ID extra, as a paged list that
 * can play voice replies. Pages are fetched on the loading executor and merged on the UI thread
 * into one shared ChapterCommentPage builder, which the adapter reads directly. Scrolling to the
 * footer asks for the next page through loadMore. A voice reply is played from a .spx file in the
 * voice comment directory; GetVoiceCommentAndPlay downloads that file first when it is not there
 * yet. isPlaying, currPlayCommentId and currPlayBtn hold the playback state that the click
 * listener, the player's end message, the download task and stopVoicePlayer all share.
 */
package cn.weldavo.android.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.weldavo.android.event.MainHandler;
import cn.weldavo.android.event.Notifier;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.utils.CommentUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.voice.SpeexPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * Acts as its own scroll listener, so that the scroll position and the scroll state together
 * decide when the next page is fetched.
 */
public class NewReplyCommentsActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private Button mBtnCloseNewReplyView;
	private ListView mNewReplyListView;
	private View mNewReplyListFootView;
	private ProgressBar mProgressBar; // 滚到listview到底部后的progress显示
	private NewReplyMessagesAdapter mReplyMessagesAdapter;
	// protobuf根据页码请求回复消息
	MbookCmreadProtobuf.ChapterCommentPage.Builder replyMessagesList = MbookCmreadProtobuf.ChapterCommentPage
			.newBuilder();
	/**
	 * Starts above pageNo so that loadMore is not blocked before any answer arrives; an empty or
	 * failed answer leaves both values as they were.
	 */
	int pageCount = 2; // 一共的页码数
	int loadPageNo = 1; // 需要读取的页码
	/**
	 * loadMore requests pageNo + 1 once the previous answer has arrived.
	 */
	int pageNo = 1; // 服务器反馈读取到的页码数
	// 进度条
	private ProgressDialog loadingTipDialog;
	// 语音播放相关变量
	private boolean isPlaying = false; // 是否正在播放语音
	/**
	 * Id of the reply whose voice was started last; 0 means none. A tap on the same id pauses or
	 * resumes it instead of starting it again.
	 */
	private int currPlayCommentId = 0;
	private Button currPlayBtn; // 当前播放语音的播放按钮
	private SpeexPlayer speexPlayer = null; // 语音播放器对象
	private AudioManager mAudioManager;
	/**
	 * Receives SpeexPlayer's end message on the main thread and puts the state, the button icon
	 * and the audio mode back as they were before playback; the button changed is whichever one
	 * was tapped last.
	 */
	private Handler mVoiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SpeexPlayer.MSG_PLAY_END: // 语音播放完毕
				isPlaying = false;
				currPlayCommentId = 0;
				currPlayBtn.setBackgroundResource(R.drawable.reading_comment_item_play);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				break;
			}
		}
	};
	private MbookReaderApplication mApp;
	/**
	 * Stops playback before closing, so the audio mode is back to normal when the screen goes.
	 */
	View.OnClickListener closeViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopVoicePlayer();
			finish();
		}
	};
	private MainHandler mMainHandler;
	private NetService mNetService;
	/**
	 * Set by onScroll and read by onScrollStateChanged, which gets no positions of its own.
	 */
	int lastVisibleIndex = 0;
	private int mCommentId;
	private LayoutInflater mLayoutInflater;
	/**
	 * Handed to the adapter and to CommentUtil.setHeadCover; a Head_Cover_DownSecusess message
	 * arriving on it redraws the list.
	 */
	private UIHandler coverHandler = new UIHandler();
	private static final int Head_Cover_DownSecusess = 1189846;
	/**
	 * 头像工具
	 */
	private CommentUtil headUtil;
	/**
	 * 头像文件缓存
	 */
	private Map<String, Bitmap> headCache = new HashMap<String, Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_reply_comment_list);

		this.mCommentId = this.getIntent().getIntExtra("COMMENT_ID", 0); // 接收指定点评对应的回复消息
		mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		this.mApp = ((MbookReaderApplication) this.getApplication());
		this.mMainHandler = this.mApp.getMainHandler();
		this.mNetService = NetService.get();
		this.mLayoutInflater = LayoutInflater.from(this);
		Paths.getHeadCoverDirectory();
		this.headUtil = new CommentUtil();
		this.initView();
	}

	private void initView() {
		this.mBtnCloseNewReplyView = (Button) this
				.findViewById(R.id.btnCloseNewReplyListView); // 关闭点评界面按钮
		this.mNewReplyListView = (ListView) this
				.findViewById(R.id.lvNewReplyCommentsList); // 最新回复消息列表界面
		this.mNewReplyListFootView = mLayoutInflater.inflate(
				R.layout.reading_board_comment_footer, null);
		this.mProgressBar = (ProgressBar) this.mNewReplyListFootView
				.findViewById(R.id.progressBar);

		// 加载关闭界面等按钮
		this.mBtnCloseNewReplyView.setOnClickListener(closeViewClickListener);
		// 评论数据列表
		this.mReplyMessagesAdapter = new NewReplyMessagesAdapter(this,
				this.replyMessagesList, this.headCache, this.coverHandler,
				this.headUtil);
		// The footer is added before setAdapter, because ListView on older platforms accepts
		// footers only then. It also gives the list one row after the replies, which is the row
		// onScrollStateChanged looks for.
		this.mNewReplyListView.addFooterView(mNewReplyListFootView);
		this.mNewReplyListView.setAdapter(mReplyMessagesAdapter);
		this.mNewReplyListView.setOnScrollListener(this);
		// The first page is always requested here as page 1.
		this.loadNewReplyMesssages(mCommentId, 1);
	}

	/**
	 * 加载指定点评的回复消息
	 * */
	private void loadNewReplyMesssages(final int commentId, final int page_no) {
		// Showing the footer spinner also marks a request as in flight, and loadMore checks that
		// mark before asking again.
		this.mNewReplyListFootView.setVisibility(View.VISIBLE);
		this.mProgressBar.setVisibility(View.VISIBLE);
		// The network call runs on the application's loading executor. Its result is handed to the
		// main handler as a Notifier, so views and the shared builder are changed on the UI side.
		mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				final MbookCmreadProtobuf.ChapterCommentPage result = mNetService
						.getNewReplyMessages(commentId, page_no);
				// 获取到的加载返回值的模型更新工作提交至ui处理
				NewReplyCommentsActivity.this.mMainHandler
						.sendMessage(new Notifier<Void>() {
							@Override
							public void onNotified() {
								// The spinner is hidden for every answer, null or empty ones too,
								// which clears the in-flight mark for loadMore.
								mProgressBar.setVisibility(View.GONE);
								if ((result == null)
										|| (result.getCommentCount() <= 0)) {
									return;
								} else {
									// Taken from the answer rather than the request, so the next
									// loadMore continues from the page the server returned: pageNo
									// 2 with pageCount 5 makes the next request page 3.
									pageNo = result.getPageNo();
									pageCount = result.getTotalPageCount();
									// Pages are appended, never replaced; loadMore asks for the
									// next page only after this one is in.
									replyMessagesList.addAllComment(result
											.getCommentList());
									// Passes the same builder the adapter already holds; the call
									// matters because it runs notifyDataSetChanged.
									mReplyMessagesAdapter
											.updateData(replyMessagesList);
								}
							}
						});
			}
		});
	}

	/**
	 * 获取下一页最新回复数据
	 * */
	public void loadMore() {
		// loadPageNo is counted here but the request uses pageNo, the page the server last
		// confirmed. Nothing is asked while a page is on its way (its spinner shows) or after the
		// last page.
		if (mProgressBar.getVisibility() == View.VISIBLE || pageNo >= pageCount) {
			return;
		}
		loadPageNo += 1;
		this.loadNewReplyMesssages(mCommentId, pageNo + 1);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The position of the last row on screen; it equals getCount() when the footer after the
		// replies is on screen: with 10 replies, first 3 and 8 visible gives 10.
		this.lastVisibleIndex = (firstVisibleItem + visibleItemCount - 1);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Both idle and touch-scroll count, so a drag that ends on the footer loads more. With 10
		// replies getCount is 10 and the footer sits at position 10, so the check passes only
		// while the footer is the last row on screen.
		if (((scrollState == SCROLL_STATE_IDLE) || (scrollState == SCROLL_STATE_TOUCH_SCROLL))
				&& (this.lastVisibleIndex == this.mReplyMessagesAdapter
						.getCount())) {
			this.loadMore();
		}
	}

	/**
	 * Reads rows straight out of the builder it is given, so replies appended to that builder
	 * appear after notifyDataSetChanged without being copied.
	 */
	class NewReplyMessagesAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		MbookCmreadProtobuf.ChapterCommentPage.Builder replyMessages;
		CommentUtil headUtil;
		Handler coverHandler;
		Map<String, Bitmap> headCache;

		/**
		 * 默认头像
		 */
		Drawable mDefaultAvatar;

		public NewReplyMessagesAdapter(
				Context context,
				MbookCmreadProtobuf.ChapterCommentPage.Builder replyMessages,
				Map<String, Bitmap> headCache, Handler coverHandler,
				CommentUtil headUtil) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.replyMessages = replyMessages;
			this.headUtil = headUtil;
			this.coverHandler = coverHandler;
			this.headCache = headCache;
			this.mDefaultAvatar = context
					.getResources()
					.getDrawable(
							R.drawable.reading_board_default_commenter_avatar);
		}

		/**
		 * 根据获取到的点评数据刷新UI
		 * */
		public void updateData(
				MbookCmreadProtobuf.ChapterCommentPage.Builder replyComments) {
			this.replyMessages = replyComments;
			this.notifyDataSetChanged();
		}

		/**
		 * 获取数据的总数
		 * */
		public int getCount() {
			return this.replyMessages != null ? this.replyMessages
					.getCommentCount() : 0;
		}

		/**
		 * Returns null for any position at or past the reply count, such as the footer's position.
		 */
		public Object getItem(int position) {
			return (this.replyMessages == null)
					|| (this.replyMessages.getCommentCount() <= position) ? null
					: this.replyMessages.getComment(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Assumes position is below getCount; ListView asks the adapter only for reply rows, since
		 * the footer is a separate view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MbookCmreadProtobuf.ChapterCommentType type = this.replyMessages
					.getComment(position).getType();
			ViewHolder holder;
			// The holder caches only the views that every reply type has; the text or voice views
			// are looked up again below on each call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(
						R.layout.new_reply_comment_item, null);
				holder.imgReplyUserIcon = ((ImageView) convertView
						.findViewById(R.id.imgReplyUserIcon)); // 用户图像控件
				holder.txtReplyUserName = ((TextView) convertView
						.findViewById(R.id.tvReplyUserName)); // 用户昵称控件
				holder.txtReplyTimeDistance = ((TextView) convertView
						.findViewById(R.id.txtReplyTimeDistance)); // 时间间隔
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Text versus voice layout and content are set for every reply shown, so a recycled
			// row takes those of its new reply.
			if (MbookCmreadProtobuf.ChapterCommentType.TXT == type) {
				// 如果是文字消息，则默认显示文字消息控件，并隐藏语音内容块
				convertView.findViewById(R.id.txtReplyContent)
						.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.llBlockVoiceNewReply)
						.setVisibility(View.GONE);
				holder.txtReplyContent = ((TextView) convertView
						.findViewById(R.id.txtReplyContent)); // 文字
				holder.txtReplyContent.setText(this.replyMessages
						.getComment(position).getContent()); // 获取评论数据值
			} else {
				// 如果是语音消息，则默认显示语音消息控件，并隐藏显示文本内容块
				convertView.findViewById(R.id.txtReplyContent)
						.setVisibility(View.GONE);
				convertView.findViewById(R.id.llBlockVoiceNewReply)
						.setVisibility(View.VISIBLE);
				holder.btnPlayVoiceNewReply = ((Button) convertView
						.findViewById(R.id.btnNewReplyVoicePlay));
				holder.txtVoiceNewReplyDuration = ((TextView) convertView
						.findViewById(R.id.tvNewReplyVoiceDuration));
				// The reply itself is stored in the button's tag, and playVoiceClickListener reads
				// its id and audio URL from there.
				holder.btnPlayVoiceNewReply.setTag(this.replyMessages
						.getComment(position));
				holder.btnPlayVoiceNewReply
						.setOnClickListener(playVoiceClickListener);
				// The duration is shown as the raw number from the reply, with no unit and no
				// formatting.
				holder.txtVoiceNewReplyDuration
						.setText(String.valueOf(this.replyMessages
								.getComment(position).getAudioDuration()));
			}
			// The default picture is set first, so a recycled row does not keep the previous
			// reply's avatar before setHeadCover sets one.
			holder.imgReplyUserIcon.setImageDrawable(this.mDefaultAvatar); // 设置默认头像
			String remoteUrl = this.replyMessages.getComment(position)
					.getHeadPhotoUrl(); // 远程的图片路径
			String localUrl = this.headUtil.getHeadCoverLocalPath(remoteUrl); // 获取本地头像路径
			boolean isDelet = this.headUtil
					.checkHeadCoverIsDelete(remoteUrl); // 检查头像是否已被删除
			// 开始设置头像
			this.headUtil.setHeadCover(holder.imgReplyUserIcon, this.replyMessages
					.getComment(position).getId(), remoteUrl, localUrl, isDelet,
					this.coverHandler, this.headCache);
			holder.txtReplyUserName.setText(this.replyMessages
					.getComment(position).getCreatorName());
			holder.txtReplyTimeDistance.setText(MiscUtil
					.formatDateTime(this.replyMessages.getComment(position)
							.getCreateTime()));
			return convertView;
		}

		class ViewHolder {
			ImageView imgReplyUserIcon; // 用户图标
			TextView txtReplyUserName; // 用户昵称
			TextView txtReplyTimeDistance; // 时间间隔
			TextView txtReplyContent; // 回复文字消息
			Button btnPlayVoiceNewReply; // 回复语音播放按钮
			TextView txtVoiceNewReplyDuration; // 回复语音时长
		}
	}

	/**
	 * 本类用来更新头像
	 */
	private final class UIHandler extends Handler {
		/**
		 * Redrawing the whole list makes getView call setHeadCover again for each visible row.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Head_Cover_DownSecusess:
				NewReplyCommentsActivity.this.mReplyMessagesAdapter
						.notifyDataSetChanged();
				break;
			}

		};
	}

	/**
	 * 语音播放栏事件监听
	 */
	View.OnClickListener playVoiceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tapped button becomes currPlayBtn before any branch runs, so the end message and
			// the download task change this button's icon.
			currPlayBtn = (Button) v;
			MbookCmreadProtobuf.ChapterComment commentItem = (MbookCmreadProtobuf.ChapterComment) v
					.getTag();
			int commentId = commentItem.getId();
			// There are four cases: playing the same reply pauses it; playing another reply pauses
			// the current one and starts the new one; stopped on the same reply resumes it;
			// stopped on another reply starts that one.
			if (isPlaying) {
				if (currPlayCommentId == commentId) { // 如果点击的是正在播放的语音
					speexPlayer.pausePlay();
					isPlaying = false;
					currPlayBtn
							.setBackgroundResource(R.drawable.reading_comment_item_play);
				} else {
					if (isPlaying) { // 播放其它语音
						speexPlayer.pausePlay();
						isPlaying = false;
					}
					currPlayCommentId = commentId;
					String audioUrl = commentItem.getAudioUrl(); // 获取语频文件路径
					// Voice files are cached by reply id: id 42 is stored as 42.spx in the voice
					// comment directory, so a second play skips the download.
					String vioceFilePath = Paths.getVoiceCommentDirectoryPath()
							+ commentId + ".spx";
					File f = new File(vioceFilePath);
					boolean isVoiceFileCached = f.exists();
					if (isVoiceFileCached) {
						currPlayBtn
								.setBackgroundResource(R.drawable.reading_comment_item_pause);
						playVoiceComment(1, vioceFilePath);
					} else {
						// The URL and the target path reach the task as params[0] and params[1],
						// and the pause icon is set only after the file has been saved.
						new GetVoiceCommentAndPlay().execute(audioUrl,
								vioceFilePath);
					}
				}
			} else {
				// A paused reply keeps its player, so continuePlay resumes it instead of starting
				// over.
				if (currPlayCommentId == commentId) { // 如果是点评的重新播放
					speexPlayer.continuePlay();
					isPlaying = true;
					currPlayBtn
							.setBackgroundResource(R.drawable.reading_comment_item_pause);
				} else {
					currPlayCommentId = commentId;
					String audioUrl = commentItem.getAudioUrl(); // 获取语频文件路径
					String vioceFilePath = Paths.getVoiceCommentDirectoryPath()
							+ commentId + ".spx";
					File f = new File(vioceFilePath);
					boolean isVoiceFileCached = f.exists();
					if (isVoiceFileCached) {
						currPlayBtn
								.setBackgroundResource(R.drawable.reading_comment_item_pause);
						playVoiceComment(1, vioceFilePath);
					} else {
						new GetVoiceCommentAndPlay().execute(audioUrl,
								vioceFilePath);
					}
				}
			}
		}
	};

	/**
	 * 获取语音并播放
	 */
	class GetVoiceCommentAndPlay extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			// One dialog is created lazily and reused for every later download.
			if (loadingTipDialog == null) {
				loadingTipDialog = new ProgressDialog(
						NewReplyCommentsActivity.this);
				loadingTipDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingTipDialog.setMessage("语音提取中...");
			}
			loadingTipDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String audioUrl = params[0];
			String savePath = params[1];
			// Runs off the UI thread; onPostExecute reads the returned string as either the saved
			// file path or "-1" for failure.
			return mNetService.loadVioceCommentFile(
					new HttpGet(), audioUrl, savePath);
		}

		@Override
		protected void onPostExecute(String result) {
			loadingTipDialog.dismiss();
			// Playback starts only when the returned path exists on disk; otherwise the dialog
			// closes and nothing else changes.
			if (!"-1".equals(result)) {
				File f = new File(result);
				if (f.exists()) { // 语音文件成功缓存到本地
					currPlayBtn
							.setBackgroundResource(R.drawable.reading_comment_item_pause);
					playVoiceComment(1, result);
				}
			} else {
				currPlayCommentId = 0; // nothing to resume: a new tap fetches the voice again
				mApp.showToastMsg("提取语音失败，请稍后再试！");
			}
		}
	}

	/**
	 * 播放语音
	 * */
	private void playVoiceComment(int playMode, String filenPath) {
		// Music volume is raised to its maximum before each play.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_PLAY_SOUND);
		// Mode 2 routes sound through the earpiece by way of MODE_IN_CALL; every call in this
		// class passes 1, the normal speaker mode.
		if (playMode == 2) { // 用听筒来播放
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		} else {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		// A new SpeexPlayer is made for each start and simply replaces the previous one; its end
		// message comes back on mVoiceHandler.
		speexPlayer = new SpeexPlayer(filenPath, mVoiceHandler);
		speexPlayer.startPlay();
		isPlaying = true;
	}

	/**
	 * 停止播放语音
	 * */
	public void stopVoicePlayer() {
		// Only a playing player is paused, so speexPlayer is not touched when nothing was ever
		// played.
		if (isPlaying) { // 如果处于播放，则停止语音播放
			speexPlayer.pausePlay();
			isPlaying = false;
		}
		// The null check covers a call made before onCreate has set the manager.
		if (mAudioManager != null) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopVoicePlayer(); // also when the screen is left by the back key
	}

}
