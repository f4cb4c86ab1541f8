/*
 * Shows friend book recommendations as cards split over two columns, each with cover, name,
 * author, type and the readers' comments on the book. onCreate wires the views and calls
 * setFriendRecommendList, which first reads a cached list from file and starts a background fetch
 * if the cache is missing, has no stored update time, or is older than a day. Results reach the UI
 * only through handler: message 0 hides the progress bar and builds every card through setView and
 * addFriendRecommendItem. Covers are read from a local file named after the recommendation id, or
 * downloaded by coverRun, which then posts message 1 so the file is decoded on the UI thread.
 * friendRecommends is written by the fetch thread and read by the handler.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.utils.BitmapUtil;
import cn.weldavo.android.utils.CommentUtil;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 *好友推荐界面
 *
 */
public class OnlineRecommendActivity extends BaseActivity{
	
	LayoutInflater inflater;
	LinearLayout recommendLayout;
	LinearLayout reLiftLayout;
	LinearLayout reRightLayout;
	ProgressBar loadRecommendBar;
	
	NetService netService;
	MbookCmreadProtobuf.FriendRecommendList data;
	/**
	 * Stays null until a list is read from file or fetched; the handler and setFriendRecommendList
	 * both test it before use.
	 */
	List<MbookCmreadProtobuf.FriendRecommend> friendRecommends = null;
	
	MbookReaderApplication app;
	ViewHolder viewHolder;
	ScrollView recommend_ScrollView;
	
	private CommentUtil headUtil;
	/**
	 * Shared by every comment avatar on the screen and handed to headUtil.setHeadCover, so one
	 * cache lives as long as this activity.
	 */
	private Map<String, Bitmap> headCache = new HashMap<String, Bitmap>();
	
	/**
	 * Counts ACTION_MOVE events in the current touch so that an ACTION_UP can tell a drag from a
	 * plain tap.
	 */
	private int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_recommend);
		
		app = getMBookApplication();
		netService=NetService.get();
	    inflater = LayoutInflater.from(this);  
		loadRecommendBar = (ProgressBar)findViewById(R.id.load_recommendBar_bar);
		
		recommendLayout = (LinearLayout)findViewById(R.id.recommend_layout);
		reLiftLayout = (LinearLayout)findViewById(R.id.re_lift_layout);
		reRightLayout = (LinearLayout)findViewById(R.id.re_right_layout);
		
		loadRecommendBar.setVisibility(View.VISIBLE);
		recommend_ScrollView = (ScrollView)findViewById(R.id.recommend_scrollview);
		headUtil = new CommentUtil();
		/**
		 * 返回键
		 */
		findViewById(R.id.online_recommend_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnlineRecommendActivity.this.finish();
			}
		});
		// Returns at once; the cards appear later, when the handler receives message 0.
		setFriendRecommendList();
		recommend_ScrollView.setOnTouchListener(new View.OnTouchListener() {  
            @Override  
            public boolean onTouch(View v, MotionEvent event) {    
                     if(event.getAction()==MotionEvent.ACTION_MOVE){
                    	index++;
                     }
                     if(event.getAction()==MotionEvent.ACTION_UP){
                    	 // Only a touch that moved at least once gets here, and the counter is
                    	 // reset for the next gesture.
                    	 if (index > 0){
                    		 index = 0;
                    		 View view = ((ScrollView)v).getChildAt(0);  
                             if (view.getMeasuredHeight() <= v.getScrollY() + v.getHeight()) {  
                             }
                    	 }
                     }
                 // Returning false leaves the event to the ScrollView, so normal scrolling still
                 // works.
                 return false;  
           }  
		});
	}
	
	/**
	 * 添加个人推荐
	 */
	private void setView(){
		int i = 0;
		int column = 0;
		// column cycles 0, 1, 0, 1 and so fills left then right; with 5 items the left column gets
		// items 0, 2, 4 and the right gets 1, 3. An empty list adds nothing.
		for (i = 0 ; i< friendRecommends.size() ; i++){
			addFriendRecommendItem(friendRecommends.get(i), column);
			if (++column >= 2)
				column = 0;
		}
	}

	/**
	 * 添加个人推荐
	 */
	private void addFriendRecommendItem(final MbookCmreadProtobuf.FriendRecommend friendRecommend, int column) {
		// The viewHolder field is replaced for every card, so coverRun is given the ImageView
		// itself rather than the holder.
		viewHolder = new ViewHolder();
		View convertView = inflater.inflate(R.layout.online_recommend_item, null);
		viewHolder.coverFrameImg = (ImageView) convertView.findViewById(R.id.online_recommend_corve);
		viewHolder.bookName = (TextView) convertView.findViewById(R.id.online_recommend_book_name);
		viewHolder.bookAuthor = (TextView) convertView.findViewById(R.id.online_recommend_book_author);
		viewHolder.bookType = (TextView) convertView.findViewById(R.id.online_recommend_book_type);
		viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.online_recommend_comment_layout);
		viewHolder.bookAuthor.setText("作者:" + friendRecommend.getBookInfo().getAuthor());
		viewHolder.bookName.setText(friendRecommend.getBookInfo().getName());
		viewHolder.bookType.setText("类别:" + friendRecommend.getBookInfo().getType());
		viewHolder.coverFrameImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(getApplicationContext(), BookInfoActivity.class);
				in.putExtra("bookNo", friendRecommend.getBookInfo().getNo());
				startActivity(in);
			}
		});
		int frId = friendRecommend.getId();
		// With the bookCoverLoading setting off, no cover is read or downloaded and the layout's
		// own image stays.
		if(getMBookApplication().getBookshelfSetting().bookCoverLoading){
			// For id 42 this is the covers directory followed by "fr_42.gif", the same name
			// coverRun writes and handler case 1 reads.
			String path = Paths.getFrCoversDirectoryPath() +"fr_"+frId + ".gif";  
			Bitmap bit = BitmapUtil.loadBitmapInFile(path, viewHolder.coverFrameImg);
			if(bit != null){
				viewHolder.coverFrameImg.setImageBitmap(bit);
			}else{
				// A download is queued only when the local file gave no bitmap and the URL is
				// non-null and longer than 5 characters.
				if(friendRecommend.getCoverImgUrl()!=null && friendRecommend.getCoverImgUrl().length()>5)
					getMBookApplication().getLoadingImgTaskExecutor().executeTask(new coverRun(frId,friendRecommend.getCoverImgUrl(),viewHolder.coverFrameImg));
			}
		}
		
		
		// Each comment gets its own inflated row appended to this card's comment layout; the
		// avatar is loaded by headUtil from the photo URL, its local path and its delete check,
		// keyed with the recommendation id.
		if(friendRecommend.getBookComment()!=null){
			
			for(MbookCmreadProtobuf.ChapterComment chapter : friendRecommend.getBookComment().getCommentList()){
				View commentConvertView = inflater.inflate(R.layout.online_recommend_comment_item, null);
				ImageView usercover=(ImageView) commentConvertView.findViewById(R.id.online_recommend_comment_item_cover_reply);
				TextView userName = (TextView) commentConvertView.findViewById(R.id.online_recommend_comment_item_name_reply);
				TextView comment = (TextView) commentConvertView.findViewById(R.id.online_recommend_comment_item_comment_reply);
				userName.setText(chapter.getCreatorName());
				comment.setText(chapter.getContent().trim());
				viewHolder.commentLayout.addView(commentConvertView);
				headUtil.setHeadCover(usercover, frId, chapter.getHeadPhotoUrl(), headUtil.getHeadCoverLocalPath(chapter.getHeadPhotoUrl()), headUtil.checkHeadCoverIsDelete(chapter.getHeadPhotoUrl()), null, headCache);
			}
		}
		
		// setView passes only 0 or 1, so every card lands in one of the two columns.
		if (column == 0)
			reLiftLayout.addView(convertView);
		else if (column == 1)
			reRightLayout.addView(convertView);
	}
	
	/**
	 * Runs on the application's image-loading executor; it downloads the cover into the same
	 * "fr_<id>.gif" file that addFriendRecommendItem looks for, then posts message 1 carrying the
	 * target ImageView in obj and the id in arg1.
	 */
	class coverRun implements Runnable{
		int frId;
		ImageView image;
		String imgUrl;
		public coverRun(int frId,String imgUrl,ImageView image ) {
			this.frId = frId;
			this.image = image;
			this.imgUrl = imgUrl;
		}
		@Override
		public void run() {
			
			File destination = Paths.getFrCoversDirectory();
			File coverFile = new File(destination, "fr_" + frId + ".gif");
			// The download result is not checked; the handler simply tries to decode the file, and
			// when that gives null the ImageView is left as it was.
			netService.downloadFileByUrl(new HttpGet(), imgUrl, coverFile, null);
			Message msg = new Message();
			msg.what =1;
			msg.obj =image;
			msg.arg1 =frId;
			handler.sendMessage(msg);
		}
	}
	/**
	 * 获取好友推荐列表
	 */
	public void setFriendRecommendList(){
		// A locally stored list is used first, so cards can appear without waiting for the
		// network.
		MbookCmreadProtobuf.FriendRecommendList friendRecommendList = MbookFileService.readFriendRecommendList();
 		if(friendRecommendList!=null){
			friendRecommends = friendRecommendList.getFriendRecommendList();
		}
		
		long updateTime =  app.getOnlineSetting().updateRecommendTime;
 		
		// 1000*60*60*24 is 86,400,000 ms, one day; a time stored two days ago, a zero time or a
		// missing cache each start a fetch.
		if((System.currentTimeMillis() - updateTime) > 1000*60*60*24 || updateTime == 0 || friendRecommends == null ){
			app.getLoadingDataTaskExecutor().executeTask(new Runnable() {//主要更新内容
				@Override
				public void run() {
					try {
						MbookCmreadProtobuf.FriendRecommendList rlist = netService.getFriendRecommendList(app.getOnlineSetting().sourceFlag,1);
						if(rlist!=null){
							// The update time is stored in memory and saved as
							// "updateRecommendTime" only after a non-null reply, so a failed fetch
							// is tried again the next time the screen opens.
							friendRecommends = rlist.getFriendRecommendList();
							app.getOnlineSetting().updateRecommendTime = System.currentTimeMillis();
							app.putLongSetting("updateRecommendTime", app.getOnlineSetting().updateRecommendTime);
						}
						// Sent even when the reply is null, so the progress bar is hidden and any
						// cached list is still shown; an exception thrown by the fetch skips this
						// line.
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
					}
				}
			});
		}else{
			// The else branch is reached only when a cached list exists and is less than a day
			// old.
			if(friendRecommends != null)
				handler.sendEmptyMessage(0);
		}
		
	}
	
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// obj is null for message 0 and holds the cover ImageView for message 1.
			ImageView image = (ImageView) msg.obj;
			switch (msg.what) {
			case 0:
				loadRecommendBar.setVisibility(View.GONE);
                if(friendRecommends!=null){
                	setView();
				}
				break;
			case 1://加载封面图片
				String path = Paths.getFrCoversDirectoryPath() +"fr_"+ msg.arg1 + ".gif";  
				Bitmap bit = BitmapUtil.loadBitmapInFile(path, image);
				if(bit != null){
					image.setImageBitmap(bit); 
				}
				break;	
			}
		}
	};
	
	private final class ViewHolder {
		ImageView coverFrameImg;
		TextView bookName;
        TextView bookAuthor;
        TextView bookType;
        LinearLayout commentLayout;
	}
	
}
