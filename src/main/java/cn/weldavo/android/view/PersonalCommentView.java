/*
 * Shows the logged-in user's own chapter comments as a pull-to-refresh list, with inline playback
 * of voice comments. The constructor builds the layout at once. If a user is logged in, the first
 * page comes from the local comment file, or from the network when that file is empty. Background
 * runnables on the app's task executor fetch pages and post codes 1 (replace), 2 (append) or 3
 * (failure) to handler, which updates the adapter on the UI thread. Voice playback keeps shared
 * state (current button, comment id, isPlaying); missing audio files are downloaded by an
 * AsyncTask first, and mVoiceHandler resets that state when playback ends.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.event.MainHandler;
import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterComment;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterCommentType;
import cn.weldavo.android.reader.BookCommentStatisticActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.NewReplyCommentsActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.LoginPopupWindow.LoginResult;
import cn.weldavo.android.view.PullToRefreshListView.OnRefreshListener;
import cn.weldavo.android.voice.SpeexPlayer;

import java.io.File;

import org.apache.http.client.methods.HttpGet;

/**
 * 个人-评论
 */
public class PersonalCommentView implements OnScrollListener{
	
	LayoutInflater inflater;
	MainHandler mMainHandler;
	
	PullToRefreshListView commentListView;
	PersonalCommentAdapter commentListAdapter;
	View commentListFooterView;
	TextView commentGetMore;
	View commentGetMoreProgressbar;
	TextView tipNoCommentView;
	View personalCommentLayout;
	
	/**
	 * Starts empty and is replaced either by the cached page or by a refresh result; the adapter
	 * holds this same builder, so appending to it and calling updateData shows the new rows.
	 */
	MbookCmreadProtobuf.ChapterCommentPage.Builder commentsList = MbookCmreadProtobuf.ChapterCommentPage.newBuilder();
	
	Activity mActivity;
	MbookReaderApplication app;
	
	private NetService netService = null;
	
	/**
	 * pageNo and pageCount are overwritten from each successful server page and decide footer
	 * visibility; pageCount starts at 2 so the "more" footer shows before any reply (1 < 2).
	 */
	int pageCount=2,loadPageNo=1,pageNo=1;
	
	private Button currPlayBtn;//当前播放语音评论的按钮
	/**
	 * Zero means no comment is selected; it is reset to 0 when playback ends or a download fails,
	 * so the next tap starts a fresh play instead of continuing.
	 */
	private int currPlayCommentId;//当前播放语音评论的Id
	private SpeexPlayer speexPlayer = null;//语音播放
	private boolean isPlaying = false;
	private ProgressDialog loadingTipDialog;
	private AudioManager mAudioManager;
	
	/**处理语音播放完成时的UI操作*/
	private Handler mVoiceHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SpeexPlayer.MSG_PLAY_END:
				isPlaying = false;
				currPlayCommentId = 0;
				currPlayBtn.setBackgroundResource(R.drawable.reading_comment_item_play);
				mAudioManager.setMode(AudioManager.MODE_NORMAL) ;
				break;
			}
		};
	};
	
	/**
	 * Created during construction, so it handles messages on the constructing thread's looper; the
	 * background runnables below only post here and never touch views themselves.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The refresh runnable has already replaced commentsList before sending this, so
			// updateData hands the adapter the new builder rather than the old one.
			case 1://刷新数据
				tipNoCommentView.setVisibility(View.GONE);
				commentListAdapter.updateData(commentsList);
				commentListView.setVisibility(View.VISIBLE);
				commentListView.onRefreshComplete();
				break;
			case 2://更多
				commentsList.addAllComment(((MbookCmreadProtobuf.ChapterCommentPage) msg.obj).getCommentList());
				tipNoCommentView.setVisibility(View.GONE);
				commentListView.setVisibility(View.VISIBLE);
				commentListAdapter.updateData(commentsList);
				break;
			// Failure: with rows already shown, the list stays and a toast appears; with no rows,
			// the list is hidden and the empty-state text is shown instead.
			case 3:
				commentListView.onRefreshComplete();
				if(commentListAdapter.getCount()>0){
					tipNoCommentView.setVisibility(View.GONE);
					app.showToastMsg("数据加载失败！");	
				}else{
					commentListView.setVisibility(View.GONE);
					tipNoCommentView.setText("无书籍评论信息!");
					tipNoCommentView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			
			// Runs after every message: for example pageNo 2 of pageCount 3 shows "more", while
			// pageNo 3 of 3 hides it; the loading spinner is always hidden here.
			if(pageNo<pageCount){
				commentGetMore.setVisibility(View.VISIBLE);
			}else{
				commentGetMore.setVisibility(View.GONE);
			}
			commentGetMoreProgressbar.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Collects services from the activity's application and builds the whole view before
	 * returning, so getView is valid right after construction.
	 */
	public PersonalCommentView(Activity ac,LayoutInflater llInflater,LoginResult loginResult){
		mActivity = ac;	
		this.inflater = llInflater;
		mAudioManager=(AudioManager) ac.getSystemService(Context.AUDIO_SERVICE);
		app = (MbookReaderApplication)ac.getApplication();
		netService = NetService.get();
		mMainHandler = app.getMainHandler();
		initPersonalCommentView();
	}
	
	/**
	 * 初始化个人的评论view
	 */
	private void initPersonalCommentView(){
		personalCommentLayout = inflater.inflate(R.layout.personal_comment_view, null);
		
		commentListView = (PullToRefreshListView)personalCommentLayout.findViewById(R.id.lvPersonalCommentListView);
		
		// The footer is added before any adapter is set, which ListView on older platform versions
		// requires.
		commentListFooterView = inflater.inflate(R.layout.common_list_footer_view, null);
		commentListView.addFooterView(commentListFooterView);
		commentGetMore = (TextView)commentListFooterView.findViewById(R.id.tvGetMore);
		commentGetMoreProgressbar = commentListFooterView.findViewById(R.id.flProgressBar);
		commentGetMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		tipNoCommentView = (TextView)personalCommentLayout.findViewById(R.id.tipNotPersonalComments);
		// When nobody is logged in, only the tip text is set and no adapter is created;
		// commentListAdapter stays null until refreshPersonalComment runs after a login.
		if(app.getUserInfo()==null){
			tipNoCommentView.setText("您还未登陆!");
		}else{
			tipNoCommentView.setVisibility(View.GONE);
			commentListView.setVisibility(View.VISIBLE);
			
			// The cached copy is preferred; the network is asked for page 1 only when both the
			// cache and the current builder are empty.
			MbookCmreadProtobuf.ChapterCommentPage localComments = MbookFileService.readPersonalComments();
			if(localComments!=null&&localComments.getCommentCount()>0){
				commentsList = localComments.toBuilder();
			}
			if(commentsList.getCommentCount()<=0){
				// The reply is handled as message 2 on the UI thread, which cannot run before this
				// method returns, so the adapter created just below already exists by then.
				loadPersonalCommments(app.getUserNo(),1);
			}
			commentListAdapter = new PersonalCommentAdapter(mActivity,commentsList);
			commentListView.setAdapter(commentListAdapter);
			commentListView.setSelection(1);
			commentListView.setOnRefreshListener(new OnRefreshListener() {
	
				public void onRefresh() {
					refurbishPostData(app.getUserNo());
				}
			});
		}
	}
	
	/**
	 * Opens the login popup only when no user is set; a successful, not-cancelled login rebuilds
	 * the list through refreshPersonalComment.
	 */
	public void checkShowLoginWin(){

		if(app.getUserInfo() == null) {
			//显示登陆页面
			LoginPopupWindow.LoginResult loginCallback = new LoginPopupWindow.LoginResult(){

				public void callbackForResult(boolean result,
						boolean isUserCanceled) {
					if (result && !isUserCanceled) {
						//登录成功,设置登录状态UI
						refreshPersonalComment();
					}
				}
			};
			
			LoginPopupWindow logPop = new LoginPopupWindow(mActivity, app, 0, true,loginCallback );
	        logPop.showLoginDialog();
		}
	}
	
	/**
	 * 刷新个人评论页面
	 */
	public void refreshPersonalComment() {
		// Repeats the logged-in branch of initPersonalCommentView, creating a new adapter and
		// refresh listener on each call.
		if(app.getUserInfo()!=null){

			tipNoCommentView.setVisibility(View.GONE);
			commentListView.setVisibility(View.VISIBLE);
			
			MbookCmreadProtobuf.ChapterCommentPage localComments = MbookFileService.readPersonalComments();
			if(localComments!=null&&localComments.getCommentCount()>0){
				commentsList = localComments.toBuilder();
			}
			if(commentsList.getCommentCount()<=0){
				loadPersonalCommments(app.getUserNo(),1);
			}

			commentListAdapter = new PersonalCommentAdapter(mActivity,commentsList);
			commentListView.setAdapter(commentListAdapter);
			commentListView.setSelection(1);
			commentListView.setOnRefreshListener(new OnRefreshListener() {
	
				public void onRefresh() {
					refurbishPostData(app.getUserNo());
				}
			});
		}
	}

	public View getView() {
		return personalCommentLayout;
	}
	
	/**
	 * A null or empty page counts as failure (message 3), and pageNo and pageCount change only on
	 * success; both are written on the executor thread and read on the UI thread.
	 */
	private void loadPersonalCommments(final int member_id,final int page_no){
			Runnable myRunnable = new Runnable() {
				  public void run() { 
					  MbookCmreadProtobuf.ChapterCommentPage result = netService.getPersonalComments(member_id, page_no);
					if(result!=null&&result.getCommentCount()>0){
						pageNo= result.getPageNo();
						pageCount=result.getTotalPageCount();
						// Message 2 appends the page on the UI thread to the builder that the
						// adapter also holds, then runs notifyDataSetChanged.
						handler.obtainMessage(2, result).sendToTarget();
					}else{
						handler.sendEmptyMessage(3);
					}
				  }
				};
			app.getLoadingDataTaskExecutor().executeTask(myRunnable);
	}
	/**
	 * Requests the page after the last one received, for example page 2 when pageNo is 1; the
	 * footer text stays hidden and the spinner visible until handler processes the reply.
	 */
	public void loadMore(){
		loadPageNo++;
		loadPersonalCommments(app.getUserNo(), pageNo+1);
		commentGetMore.setVisibility(View.GONE);
		commentGetMoreProgressbar.setVisibility(View.VISIBLE);
	}
	/**
	 * 刷新评论列表
	 */
	public void refurbishPostData(final int member_id) {

		Runnable myRunnable = new Runnable() {
		  public void run() { 
			  MbookCmreadProtobuf.ChapterCommentPage result = netService.getPersonalComments(member_id, 1);
			  if(result!=null){
				  pageNo= result.getPageNo();
		  		  pageCount=result.getTotalPageCount();
		  		  commentsList = result.toBuilder();
		  		  handler.sendEmptyMessage(1);
			  }else{
				  handler.sendEmptyMessage(3);
			  }
		   }
		};
		app.getLoadingDataTaskExecutor().executeTask(myRunnable);
		
	}
	
	/**
	 * 书籍评论点击跳到评论详情
	 */
	OnClickListener commentItemClickListener = new OnClickListener() {
		
		// The tag is the book number set on the row in getView.
		public void onClick(View v) {
			int bookNo = (Integer)v.getTag();
			Intent intent = new Intent( mActivity, BookCommentStatisticActivity.class );
			intent.putExtra("bookId", bookNo);
			mActivity.startActivity( intent );
		}
	};
	
	/**
	 * 显示最新回复信息点击事件
	 */
	OnClickListener displayNewReplyClickListener = new OnClickListener() {
		
		// The tag is the row position; the flag is hidden at once, the new-reply count is cleared
		// in the shared builder and the whole page is written back to the local file, so the
		// cached copy no longer shows the flag, and then the reply screen opens with the comment
		// id.
		public void onClick(View v) {
			v.setVisibility(View.GONE);
			int position = (Integer)v.getTag();
			ChapterComment comment = (ChapterComment)commentListAdapter.getItem(position);
			
			MbookCmreadProtobuf.ChapterComment.Builder newComment = comment.toBuilder();
			newComment.setNewReplyCount(0);
			commentsList.setComment(position,newComment);
			commentListAdapter.updateData(commentsList);
			MbookFileService.writePersonalComments(commentsList.build());
			Intent intent = new Intent( mActivity, NewReplyCommentsActivity.class );
			intent.putExtra("COMMENT_ID", comment.getId());
			mActivity.startActivity( intent );
			
		}
	};
	

	/**
	 * 播放语音点击事件
	 */
	OnClickListener playVoiceClickListener = new OnClickListener(){

		// Four cases: tapping the playing comment pauses it, tapping another while playing pauses
		// the current one and starts the new one, tapping the paused comment continues it, and
		// otherwise the tapped comment starts from the beginning.
		public void onClick(View v) {
			currPlayBtn = (Button)v;
			ChapterComment commentItem = (ChapterComment)v.getTag();
			int commentId = commentItem.getId();
			
			if(isPlaying){//当前正在播放
				if(currPlayCommentId == commentId){
					//暂停播放
					speexPlayer.pausePlay();
					isPlaying = false;
					currPlayBtn.setBackgroundResource(R.drawable.reading_comment_item_play);
				}else{
					//停止当前 播放新语音评论
					if(isPlaying){
						speexPlayer.pausePlay();
						isPlaying = false;
					}
					currPlayCommentId = commentId;
					String audioUrl = commentItem.getAudioUrl();
					// The cache file name is keyed by comment id, for example id 42 gives "42.spx"
					// inside the voice comment directory.
					String fileName = Paths.getVoiceCommentDirectoryPath() + commentId + ".spx"; 
					loadAndPalyVoiceComment(audioUrl,fileName);
				}
			}else{
				if(currPlayCommentId == commentId){
					//继续播放
					speexPlayer.continuePlay();
					isPlaying = true;
					currPlayBtn.setBackgroundResource(R.drawable.reading_comment_item_pause);
				}else{
					//播放该评论
					currPlayCommentId = commentId;
					String audioUrl = commentItem.getAudioUrl();
					String fileName = Paths.getVoiceCommentDirectoryPath() + commentId + ".spx"; 
					loadAndPalyVoiceComment(audioUrl,fileName);
				}
			}
		}
	};
	
	/**
	 * 个人评论 适配器
	 */
	class PersonalCommentAdapter extends BaseAdapter{
		
		Context context;
		LayoutInflater inflater;
		MbookCmreadProtobuf.ChapterCommentPage.Builder commentsData;
		
		public PersonalCommentAdapter(Context context,MbookCmreadProtobuf.ChapterCommentPage.Builder commentsData){
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.commentsData = commentsData;
		}
		
		public void updateData(MbookCmreadProtobuf.ChapterCommentPage.Builder commentsList){
			this.commentsData = commentsList;
			notifyDataSetChanged();
		}

		public int getCount() {
			// A null builder yields zero rows.
			return commentsData!=null?commentsData.getCommentCount():0;
		}

		public Object getItem(int position) {
			// Returns null for a position beyond the current comments rather than throwing.
			return (commentsData!=null&&commentsData.getCommentCount()>position)?commentsData.getComment(position):null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ChapterCommentType type = commentsData.getComment(position).getType();
			
			ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.personal_comment_item, null);
			// Only TXT is treated as text; every other comment type is shown as a voice row.
			if(ChapterCommentType.TXT.equals(type)){//是文字评论
				convertView.findViewById(R.id.tvPersonalCommentTxt).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.llPersonalVoiceCommentBlock).setVisibility(View.GONE);

				holder.commentTxt = (TextView)convertView.findViewById(R.id.tvPersonalCommentTxt);
				holder.commentTxt.setText(commentsData.getComment(position).getContent());
			}else{//语音
				convertView.findViewById(R.id.tvPersonalCommentTxt).setVisibility(View.GONE);
				convertView.findViewById(R.id.llPersonalVoiceCommentBlock).setVisibility(View.VISIBLE);
				holder.btnPlayVoiceComment = (Button)convertView.findViewById(R.id.btnPlayPersonalVoiceComment);
				holder.voiceDurtion = (TextView)convertView.findViewById(R.id.tvPersonalVoiceCommentDuration);
				// The whole comment is stored as the tag so the click listener can read both its
				// id and its audio URL.
				holder.btnPlayVoiceComment.setTag(commentsData.getComment(position));
				holder.btnPlayVoiceComment.setOnClickListener(playVoiceClickListener);
				// Shows the duration with a trailing quote mark, for example 15 becomes 15".
				holder.voiceDurtion.setText(String.valueOf(commentsData.getComment(position).getAudioDuration())+"\"");
			}
			
			holder.commentFlag = (TextView)convertView.findViewById(R.id.tvPersonalCommentFlag);
			holder.commentFrom = (TextView)convertView.findViewById(R.id.tvPersonalCommentFrom);
			holder.thumUpImg = (ImageView)convertView.findViewById(R.id.btnPersonalCommentThumUp);
			holder.commentThumupCount = (TextView)convertView.findViewById(R.id.tvPersonalCommentThumUpCount);
			convertView.setTag(holder);

			View itemSelf = convertView.findViewById(R.id.iiPersonalCommentItem);
			itemSelf.setTag(commentsData.getComment(position).getBookNo());
			itemSelf.setOnClickListener(commentItemClickListener);
			
			holder.commentFrom.setText("《"+commentsData.getComment(position).getBookName()+"》"+commentsData.getComment(position).getChapterName());
			int rank = commentsData.getComment(position).getRank();
			int newReplyCount = commentsData.getComment(position).getNewReplyCount();
			// The flag follows a priority: new replies first (blue, clickable, green count);
			// otherwise any rank up to 10 gives "Top" plus the rank (rank 3 shows "Top3") with an
			// orange count; otherwise the flag is hidden and the count is green.
			if(newReplyCount>0){
				holder.commentFlag.setVisibility(View.VISIBLE);
				holder.commentFlag.setText("有新回复");
				holder.commentFlag.setBackgroundResource(R.drawable.comment_my_item_msg_bulue);
				holder.commentFlag.setPadding(0, 0, 20, 0);
				
				holder.commentFlag.setTag(position);
				holder.commentFlag.setOnClickListener(displayNewReplyClickListener);

				holder.thumUpImg.setImageResource(R.drawable.comment_my_thum_up_green);
				holder.commentThumupCount.setText("("+String.valueOf(commentsData.getComment(position).getGoodCount())+")");
				holder.commentThumupCount.setTextColor(context.getResources().getColor(R.color.comment_good_color_green));
			}
			if(newReplyCount<=0&&(rank<=10)){//top前十评论
				holder.commentFlag.setVisibility(View.VISIBLE);
				holder.commentFlag.setText("Top"+String.valueOf(rank));
				holder.commentFlag.setBackgroundResource(R.drawable.comment_my_item_msg_red);
				holder.commentFlag.setPadding(0, 0, 20, 0);
				
				holder.thumUpImg.setImageResource(R.drawable.comment_my_thum_up_read);
				holder.commentThumupCount.setText("("+String.valueOf(commentsData.getComment(position).getGoodCount())+")");
				holder.commentThumupCount.setTextColor(context.getResources().getColor(R.color.comment_good_color_orange));
			}
			if(newReplyCount<=0&&(rank>10)){
				holder.commentFlag.setVisibility(View.GONE);

				holder.thumUpImg.setImageResource(R.drawable.comment_my_thum_up_green);
				holder.commentThumupCount.setText("("+String.valueOf(commentsData.getComment(position).getGoodCount())+")");
				holder.commentThumupCount.setTextColor(context.getResources().getColor(R.color.comment_good_color_green));
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView commentFlag;
			TextView commentFrom;
			TextView commentTxt;
			ImageView thumUpImg;
			TextView commentThumupCount;
			Button btnPlayVoiceComment;
			TextView voiceDurtion;
		}

	}
	
	/**
	 * Stores the index that onScrollStateChanged compares with the comment count; for example
	 * first visible 5 and 7 visible gives 10, which matches an adapter of 10 comments.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		lastVisibleIndex = firstVisibleItem+visibleItemCount-2;
	}

	int lastVisibleIndex = 0;
	/**
	 * Loading more starts when the list is touch-scrolled or comes to rest while that index equals
	 * the comment count.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if((scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL||scrollState==OnScrollListener.SCROLL_STATE_IDLE)
				&&lastVisibleIndex==commentListAdapter.getCount()){
			
			commentGetMoreProgressbar.setVisibility(View.VISIBLE);
			commentGetMore.setVisibility(View.VISIBLE);
			loadMore();
		}
	}
	/**
	 * 加载并且播放 语音评论(先查找本地保存的语音评论如果有就直接进行播放)
	 * @param audioUrl
	 * @param vioceFilePath
	 */
	private void loadAndPalyVoiceComment(String audioUrl,String vioceFilePath){
		// A cached file plays at once, otherwise it is downloaded first; the constant passed is
		// MediaRecorder.AudioSource.MIC, whose value is 1, so playVoiceComment takes the
		// MODE_NORMAL branch.
		boolean isVoiceFileCached = (new File(vioceFilePath)).exists();
		if(isVoiceFileCached){
			currPlayBtn.setBackgroundResource(R.drawable.reading_comment_item_pause);
			playVoiceComment(MediaRecorder.AudioSource.MIC,vioceFilePath);
		}else{
			// The first parameter is the audio URL and the second the file path.
			new GetVoiceCommentAndPlay().execute(new String[]{audioUrl,vioceFilePath});
		}
	}
	/**
	 * 开始播放语音评论
	 * @param playMode
	 * @param filenPath
	 */
	private void playVoiceComment(int playMode,String filenPath){
		// Sets the music stream to the level it already has, so the volume level itself stays the
		// same.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_PLAY_SOUND);
		if(playMode == 2){
			mAudioManager.setMode(AudioManager.MODE_IN_CALL) ;
		}else{
			mAudioManager.setMode(AudioManager.MODE_NORMAL) ;
		}
		
		// A new player is made for each start, and speexPlayer then refers only to it; pausePlay
		// and continuePlay act on this latest player.
		speexPlayer = new SpeexPlayer(filenPath,mVoiceHandler);
		speexPlayer.startPlay();
		isPlaying = true;
	}
	/**
	 * onPreExecute shows a spinner dialog that is created once and reused; doInBackground
	 * downloads the file into the given path; onPostExecute runs on the UI thread and plays the
	 * file or reports failure.
	 */
	class GetVoiceCommentAndPlay extends AsyncTask<String,Integer,String>{
		@Override
		protected void onPreExecute() {
			if(loadingTipDialog==null){
				loadingTipDialog=new ProgressDialog(mActivity);
				loadingTipDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingTipDialog.setMessage("语音提取中...");
			}
			loadingTipDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String audioUrl = params[0];
			String voiceFilePath = params[1];
			String vioceFileFullPath = netService.loadVioceCommentFile(new HttpGet(), audioUrl, voiceFilePath);
			return vioceFileFullPath;
		}
		
		@Override
		protected void onPostExecute(String result) {
			loadingTipDialog.dismiss();
			// "-1" marks a failed download and clears the selected id; a returned path whose file
			// is missing plays nothing and keeps the id set by the click.
			if(!"-1".equals(result)){
				boolean isVoiceFileCached = (new File(result)).exists();
				if(isVoiceFileCached){
					currPlayBtn.setBackgroundResource(R.drawable.reading_comment_item_pause);
					playVoiceComment(MediaRecorder.AudioSource.MIC,result);
				}
			}else{
				currPlayCommentId = 0;
				app.showToastMsg("提取语音失败，请稍后再试！");
			}
		}
	}
}
