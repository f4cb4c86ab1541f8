/*
 * Feeds a ListView with chapter comments that arrive page by page as protobuf messages. Each row
 * is drawn either as a standalone comment or as a reply shown together with the comment it
 * references. addCommentPage appends a page, advances the page counter and records the total page
 * count, which hasMoreComments compares against. The reply-control, pause and playing-id setters
 * only change shared fields, then re-select the list's first visible row and call
 * notifyDataSetChanged, so getView redraws every visible row from that state. Rows are recycled
 * through a CommentHolder tag that every clickable child also carries, so one listener can read
 * the row's position, commentId and replyId from the clicked view.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldavo.android.pojo.CommentHolder;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.ui.ListViewItemButton;
import cn.weldavo.android.utils.CommentUtil;
import cn.weldavo.android.utils.MiscUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommentPageAdapter extends BaseAdapter {

    /**
     * Comments from all loaded pages, appended in arrival order; a row's list position is its
     * index here, and getItemId returns that index.
     */
    private List<MbookCmreadProtobuf.ChapterComment> mData = new ArrayList<MbookCmreadProtobuf.ChapterComment>();
    /**
     * Total page count taken from the latest page added with update set to true; stays 0 until
     * then, and clearCommentPages leaves it unchanged.
     */
    private int totalPageNum = 0;
    /**
     * Number of pages passed to addCommentPage since the last clear, counted even when a page was
     * not applied.
     */
    int mCurPageNo = 0;
    
    private LayoutInflater mLayoutInflater;
    private View.OnClickListener listener;
    private CommentUtil headUtil;
    private Handler coverHandler;
    private Map<String, Bitmap> headCache;
    //默认头像
    Drawable mDefaultAvatar;
    
    private boolean isPause;
    private boolean isTop;
    
    private boolean isAllReplyControlLayoutInvisible = true;
    private int visivleReplyControlLayoutPosition = -1;//点击原创用户head显示控件
    private int playingCommentId = 0;//正在播放的id,只有一个,默认没有正在播放
    private ListView listView;//adapter依赖的列表,用于刷新数据

    
    /**
     * 构造方法
     * @param isTop 
     * @param listView adapter依赖的列表,用于刷新数据
     * @param context 
     * @param headUtil 头像工具类
     * @param mLayoutInflater 
     * @param listener listView事件结果
     * @param headCache 头像缓存
     * @param coverHandler 加载事件
     */
    public CommentPageAdapter(boolean isTop, ListView listView,
    		Context context,CommentUtil headUtil,
    		LayoutInflater mLayoutInflater,View.OnClickListener listener,
    		Map<String,Bitmap> headCache,Handler coverHandler){
    	this.isTop = isTop;
    	this.listView=listView;
    	this.headUtil = headUtil;
    	this.mLayoutInflater=mLayoutInflater;
    	this.listener = listener;
    	this.coverHandler = coverHandler;
    	this.headCache = headCache;
    	mDefaultAvatar = context.getResources().getDrawable(
                R.drawable.reading_board_default_commenter_avatar);
    }
    
    
    /**
     * 获取当前页数
     * @return
     */
    public int getmCurPageNo() {
		return mCurPageNo;
	}
    
    /**
     * 设置现在的页数
     * @param mCurPageNo
     */
	public void setmCurPageNo(int mCurPageNo) {
		this.mCurPageNo = mCurPageNo;
	}

    /**
     * Every caller runs this just before notifyDataSetChanged, re-selecting the current top row so
     * the refresh keeps the list on the same first visible item.
     */
    private void recoverBeforFirstVisibilePosition(){
    	int curFirstVisiblePosition = listView.getFirstVisiblePosition();
    	listView.setSelection(curFirstVisiblePosition);
    }
    
    /**
     * Protobuf messages are immutable, so the matching comment is rebuilt through toBuilder with
     * its good count raised by one (e.g. 4 becomes 5) and stored back at the same index. Only the
     * first match is updated and refreshed; an id that is not loaded changes nothing and triggers
     * no refresh.
     */
    public void notifyGoodCountChange(int commentId) {
        for (int i = 0; i < mData.size(); ++i) {
        	MbookCmreadProtobuf.ChapterComment comment = mData.get(i);
            if (commentId != comment.getId()){
            	continue;
            }
            MbookCmreadProtobuf.ChapterComment.Builder modifiedComment = comment.toBuilder();
            modifiedComment.setGoodCount(comment.getGoodCount() + 1);
            mData.set(i, modifiedComment.build());
            notifyDataSetChanged();
            break;
        }
    }
    
    /**
    * 添加评论页
    * @param cp
    * @param update
    */
   public void addCommentPage(MbookCmreadProtobuf.ChapterCommentPage cp, final boolean update) {
       // The counter advances before the update check, so a page passed with update false still
       // counts toward hasMoreComments.
       mCurPageNo++;
       // With update false the page's comments and total count are ignored and the list is not
       // refreshed.
       if (update) {
    	   recoverBeforFirstVisibilePosition();
    	   totalPageNum = cp.getTotalPageCount();
    	   // New comments go after the existing ones, so earlier pages keep their positions.
    	   for (int i = 0; i < cp.getCommentList().size(); ++i) {
    		   mData.add(cp.getComment(i));
    	   }
            notifyDataSetChanged();
        }
    }
   
   /**
    * 清除页对象集合
    */
   public void clearCommentPages() {
       // totalPageNum is kept and no refresh is sent, so the caller must refresh the list itself
       // after clearing.
       mCurPageNo = 0;
       mData.clear();
   }
   
   /**
    * 是否还有更多评论
    */
   public boolean hasMoreComments() {
       // An empty list always reports more, so the first load is allowed before any total is
       // known. Example: with 3 total pages, after two adds mCurPageNo is 2 and this returns true;
       // after the third it returns false.
       return mData.size() == 0 || mCurPageNo < totalPageNum;
   }
   
   /**
    * 获取集合的大小
    */
   public int getCount() {
       return mData.size();
   }
   
   
   
	/**
	 * 点开需要显示的控制层
	 * @param visivleReplyControlLayoutPosition
	 * @param isAllReplyControlLayoutInvisible
	 */
	public void setReplyControlLayoutVisivible(int visivleReplyControlLayoutPosition,boolean isAllReplyControlLayoutInvisible) {
		// Passing true hides the control layer on every row whatever the position; passing false
		// shows it only on the row at the given position.
		this.isAllReplyControlLayoutInvisible = isAllReplyControlLayoutInvisible;
		this.visivleReplyControlLayoutPosition = visivleReplyControlLayoutPosition;
		recoverBeforFirstVisibilePosition();
		notifyDataSetChanged();
	}
	
	/**
	 * Clearing the playing id means no row matches it, and isPause makes getView reset both play
	 * buttons to the play icon before the per-row checks run.
	 */
	public void setPause() {
		isPause = true;
		playingCommentId=0;
		changePlayStatus();
	}
	
	/**
	 * 录音复用,播放和暂停的切换
	 */
	public void setPlayingCommentId(int playingCommentId) {
		this.playingCommentId=playingCommentId;
		changePlayStatus();
	}
	
	public void changePlayStatus(){
		recoverBeforFirstVisibilePosition();
		notifyDataSetChanged();
	}
	
	@Override
	public MbookCmreadProtobuf.ChapterComment getItem(int position) {
		return mData.get(position);
	}
	
	/**
	 * Replaces the stored comment without notifyDataSetChanged; the row shows the new data only
	 * after the next refresh.
	 */
	public void setItem(int position, MbookCmreadProtobuf.ChapterComment item) {
	    mData.set(position, item);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they name different comments once the list is cleared and
		// reloaded.
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommentHolder holder;
        // A new row inflates the layout, looks its child views up once into the holder, and hands
        // the holder plus the shared listener to each clickable child.
        if (convertView == null) {
            holder = new CommentHolder();
            
            convertView = mLayoutInflater.inflate(R.layout.comment_book_item,
                    null);
            holder.linear_play_control_host = (LinearLayout) convertView.findViewById(R.id.linear_reading_comment_item_play_control_hosts);
            holder.linear_play_control_reply = (LinearLayout) convertView.findViewById(R.id.linear_reading_comment_item_play_control_reply);
            
            holder.linear_reply_control = (LinearLayout) convertView.findViewById(R.id.linear_reading_comment_item_subView_reply);
            holder.relativ_host = (RelativeLayout) convertView.findViewById(R.id.relative_reading_comment_item_comments_host);
            holder.relativ_reply = (RelativeLayout) convertView.findViewById(R.id.relative_reading_comment_item_comment_replys);
            
            holder.image_cover_host = (ImageView) convertView.findViewById(R.id.image_reading_comment_item_cover_host);
            holder.image_cover_reply = (ImageView) convertView.findViewById(R.id.image_reading_comment_item_cover_reply);
            
            holder.btn_play_host = (Button) convertView.findViewById(R.id.btn_reading_comment_item_play_host);
            holder.btn_play_reply = (Button) convertView.findViewById(R.id.btn_reading_comment_item_play_reply);
            
            holder.btn_thumUp = (ListViewItemButton) convertView.findViewById(R.id.btn_reading_comment_item_reply_up);
            holder.btn_report = (ListViewItemButton) convertView.findViewById(R.id.btn_reading_comment_item_reply_report);
            holder.btn_reply = (ListViewItemButton) convertView.findViewById(R.id.btn_reading_comment_item_reply_reply);
            
            holder.txt_content_host = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_comment_host);
            holder.txt_content_reply = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_comment_reply);
            
            holder.txt_duration_host = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_duration_host);
            holder.txt_duration_reply = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_duration_reply);
            
            holder.txt_name_host = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_name_host);
            holder.txt_name_reply = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_name_reply);
            
            holder.txt_time_host = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_time_host);
            holder.txt_time_reply = (TextView) convertView.findViewById(R.id.txt_reading_comment_item_time_reply);
            
            //listView底部的分割线
            holder.linear_diver = (LinearLayout) convertView.findViewById(R.id.linear_reading_comment_diver);

            // Recycled rows get their holder back from this tag in the else branch instead of
            // repeating the lookups.
            convertView.setTag(holder);
            //放置父视图
            holder.relativ_host.setTag(holder);
            //返回的就是点击的控件,然后从返回的对象中获取设置的tag
            holder.relativ_host.setOnClickListener(listener);
          //放置父视图
            holder.relativ_reply.setTag(holder);
            //返回的就是点击的控件,然后从返回的对象中获取设置的tag
            holder.relativ_reply.setOnClickListener(listener);
            
          //放置父视图
            holder.btn_play_host.setTag(holder);
            //返回的就是点击的控件,然后从返回的对象中获取设置的tag
            holder.btn_play_host.setOnClickListener(listener);
          //放置父视图
            holder.btn_play_reply.setTag(holder);
            //返回的就是点击的控件,然后从返回的对象中获取设置的tag
            holder.btn_play_reply.setOnClickListener(listener);
            
          //放置父视图
            holder.btn_thumUp.setTag(holder);
            //返回的就是点击的控件,然后从返回的对象中获取设置的tag
            holder.btn_thumUp.setOnClickListener(listener);
            
          //放置父视图
            holder.btn_report.setTag(holder);
            //返回的就是点击的控件,然后从返回的对象中获取设置的tag
            holder.btn_report.setOnClickListener(listener);
          //放置父视图
            holder.btn_reply.setTag(holder);
            //返回的就是点击的控件,然后从返回的对象中获取设置的tag
            holder.btn_reply.setOnClickListener(listener);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }
        
        // Avatars are reset to the default first so a recycled row does not show the previous
        // comment's avatar while setHeadCover loads the new one.
        holder.image_cover_host.setImageDrawable(mDefaultAvatar);
        holder.image_cover_reply.setImageDrawable(mDefaultAvatar);
        
                
        // Set position
        holder.position = position;
        // The holder is reused across positions, so position, commentId and the replyId set below
        // are overwritten on every bind for the click handler to read.
        MbookCmreadProtobuf.ChapterComment comment = mData.get(position);
        holder.commentId = comment.getId();
        // 设置控制面板的显示和隐藏
        if (!isAllReplyControlLayoutInvisible && visivleReplyControlLayoutPosition == position) {
            holder.linear_diver.setVisibility(View.GONE);
            holder.linear_reply_control.setVisibility(View.VISIBLE);
        } else {
            holder.linear_reply_control.setVisibility(View.GONE);
            holder.linear_diver.setVisibility(View.VISIBLE);
        }
        //Set reference
        MbookCmreadProtobuf.ChapterComment reply = comment.getReferencedComment();
        String creatorName = comment.getCreatorName();
        if (creatorName == null){
        	creatorName = "";
        }
        String chapterName = comment.getChapterName();
        if (chapterName == null){
        	chapterName = "";
        }
        
        // Both play buttons are reset to the play icon here; the playing-id checks below then set
        // the icons again.
        if (isPause) {
            // Btn
            holder.btn_play_reply.setBackgroundResource(R.drawable.reading_comment_item_play);
            holder.btn_play_host.setBackgroundResource(R.drawable.reading_comment_item_play);
        }
        
        // A referenced comment without a create time counts as no reference, so the row is an
        // original comment. It is drawn in the reply block (name, chapter plus formatted time,
        // audio or text) while the host block is hidden.
        if (!reply.hasCreateTime()) {
        	//原创
        	 holder.relativ_reply.setVisibility(View.VISIBLE);
             holder.relativ_host.setVisibility(View.GONE);
            // Text
            holder.txt_name_reply.setText(creatorName);
            holder.txt_time_reply.setText(chapterName + " " + MiscUtil.formatDateTime(comment.getCreateTime()));
            /**
             * 原创可能是录音或文字
             */
            if (comment.getType() == MbookCmreadProtobuf.ChapterCommentType.AUDIO) {
            	holder.linear_play_control_reply.setVisibility(View.VISIBLE);
            	holder.txt_content_reply.setVisibility(View.GONE);
            	// Audio comments show a play button sized from the duration and a label like 15"
            	// for a 15-second clip instead of the text.
            	ViewGroup.LayoutParams paramsNo=holder.btn_play_reply.getLayoutParams();
            	//按钮显示的长度根据音频的长度来决定
            	paramsNo.width=headUtil.getPlayBtnWidth(comment.getAudioDuration());//单位dp
            	holder.btn_play_reply.setLayoutParams(paramsNo);
            	holder.txt_duration_reply.setText(comment.getAudioDuration()+"\"");
            }else{
            	 holder.linear_play_control_reply.setVisibility(View.GONE);
            	 holder.txt_content_reply.setVisibility(View.VISIBLE);
            	 holder.txt_content_reply.setText(comment.getContent() == null ? "" : comment.getContent());
            }
            
            
            //设置音频图标显示
            if (comment.getId() == playingCommentId) {
                holder.btn_play_reply.setBackgroundResource(R.drawable.reading_comment_item_pause);
            } else {
                holder.btn_play_reply.setBackgroundResource(R.drawable.reading_comment_item_play);
            }
            
            //原创设置头像
            String remoteUrl = comment.getHeadPhotoUrl();
            // The local path and deleted flag are derived from the remote avatar URL and passed to
            // setHeadCover with the comment id and the shared cache and handler.
            String localUrl = headUtil.getHeadCoverLocalPath(remoteUrl);
            boolean isDelet = headUtil.checkHeadCoverIsDelete(remoteUrl); 
            /**
             * 保证头像不会错乱
             */
            headUtil.setHeadCover(holder.image_cover_reply,comment.getId(),remoteUrl, 
            		localUrl,isDelet,coverHandler,headCache);
            // -1 marks a row that has no referenced comment.
            holder.replyId = -1;
            // Thum up
            holder.btn_thumUp.setText(comment.getGoodCount() +"");
        } else {
            // Data
            holder.replyId = reply.getId();
            // ReplyView
            holder.relativ_reply.setVisibility(View.VISIBLE);
            // Both blocks are shown: the reply block holds this comment and the host block holds
            // the comment it references.
            holder.relativ_host.setVisibility(View.VISIBLE);
            
            // Text
            holder.txt_name_reply.setText(creatorName);
            //设置时间和章节名称
            holder.txt_time_reply.setText(comment.getChapterName() + " "
                    + MiscUtil.formatDateTime(comment.getCreateTime()));

            // ReplyHost
            holder.txt_name_host.setText(reply.getCreatorName() == null ? "" : reply.getCreatorName());
            // Host block shows the referenced comment's name, chapter and formatted create time.
            holder.txt_time_host.setText(reply.getChapterName() + " "
                    + MiscUtil.formatDateTime(reply.getCreateTime()));
            // Thum up
            holder.btn_thumUp.setText(comment.getGoodCount() +"");
            
            
            // The reply button follows this comment's id and the host button the referenced
            // comment's id, so either one can show pause independently.
            if (comment.getId() == playingCommentId) {
            	holder.btn_play_reply.setBackgroundResource(R.drawable.reading_comment_item_pause);
            } else {
            	holder.btn_play_reply.setBackgroundResource(R.drawable.reading_comment_item_play);
            }

            if (reply.getId() == playingCommentId) {
            	holder.btn_play_host.setBackgroundResource(R.drawable.reading_comment_item_pause);
            } else {
            	holder.btn_play_host.setBackgroundResource(R.drawable.reading_comment_item_play);
            }
            
        	//原创
            if (comment.getType() == MbookCmreadProtobuf.ChapterCommentType.AUDIO) {
            	// This comment's own body goes into the reply views, as a sized play control for
            	// audio or as text otherwise.
            	holder.linear_play_control_reply.setVisibility(View.VISIBLE);
            	holder.txt_content_reply.setVisibility(View.GONE);
            	
            	ViewGroup.LayoutParams paramsNo=holder.btn_play_reply.getLayoutParams();
            	paramsNo.width = headUtil.getPlayBtnWidth(comment.getAudioDuration());//单位dp
            	holder.btn_play_reply.setLayoutParams(paramsNo);
            	holder.txt_duration_reply.setText(comment.getAudioDuration()+"\"");
            }else{
            	 holder.linear_play_control_reply.setVisibility(View.GONE);
            	 holder.txt_content_reply.setVisibility(View.VISIBLE);
            	 holder.txt_content_reply.setText(comment.getContent() == null ? "" : comment.getContent());
            }
            
        	//回复的这条原创的静态
            if (reply.getType() == MbookCmreadProtobuf.ChapterCommentType.AUDIO) {
            	// The referenced comment's body goes into the host views the same way: a play
            	// button sized by its audio duration, or its text.
            	holder.linear_play_control_host.setVisibility(View.VISIBLE);
            	holder.txt_content_host.setVisibility(View.GONE);
            	ViewGroup.LayoutParams paramsNo=holder.btn_play_host.getLayoutParams();
            	paramsNo.width = headUtil.getPlayBtnWidth(reply.getAudioDuration());//单位dp
            	holder.btn_play_host.setLayoutParams(paramsNo);
            	holder.txt_duration_host.setText(reply.getAudioDuration()+"\"");
            }else{
            	holder.linear_play_control_host.setVisibility(View.GONE);
            	holder.txt_content_host.setVisibility(View.VISIBLE);
            	holder.txt_content_host.setText(reply.getContent() == null ? "" : reply.getContent());
            }
            // Avatars load only when the row view is visible, one into each block, each keyed by
            // its own comment's id.
            if (convertView.getVisibility() == View.VISIBLE) {

            	//回复的
                String remoteUrl = comment.getHeadPhotoUrl();
                String localUrl = headUtil.getHeadCoverLocalPath(remoteUrl);
                boolean isDelet = headUtil.checkHeadCoverIsDelete(remoteUrl); 
                /**
                 * 保证头像不会错乱
                 */
                headUtil.setHeadCover(holder.image_cover_reply,comment.getId(),remoteUrl, 
                		localUrl,isDelet,coverHandler,headCache);
                // Second avatar lookup uses the referenced comment's URL and fills the host image.
                String remoteUrlReply = reply.getHeadPhotoUrl();
                String localUrlReply = headUtil.getHeadCoverLocalPath(remoteUrlReply);
                boolean isDeletReply = headUtil.checkHeadCoverIsDelete(remoteUrlReply); 
                headUtil.setHeadCover(holder.image_cover_host,reply.getId(),remoteUrlReply, 
                		localUrlReply,isDeletReply,coverHandler,headCache);
            }
        }
        // The same recycled view is returned, now fully rebound for this position.
        return convertView;
    }
	
}
