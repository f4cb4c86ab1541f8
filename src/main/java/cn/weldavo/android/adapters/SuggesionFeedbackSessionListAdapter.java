/*
 * Binds a list of feedback sessions, held in a protobuf builder, to list rows. Each row shows the
 * session's first message, its second message as a reply when one exists, the time of the latest
 * of those two, and an icon that is set by whether the session's id is in the builder's unread
 * list. updateData swaps in a new builder and redraws the list. Rows are recycled, with their
 * child views cached in a ViewHolder stored in the row's tag.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackSessionList;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.StringUtil;

//用户的所有历史反馈话题，某一个话题首行显示用户反馈内容，次行显示回复，底部显示最后一条发送时间
public class SuggesionFeedbackSessionListAdapter extends BaseAdapter {
	LayoutInflater inflater;
	FeedBackSessionList.Builder data;
	Context context;

	/**
	 * The builder is kept by reference; later changes to it show up the next time the list
	 * redraws.
	 */
	public SuggesionFeedbackSessionListAdapter(
			FeedBackSessionList.Builder feedbackSessionList, Context context) {
		this.data = feedbackSessionList;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void updateData(FeedBackSessionList.Builder feedbackSessionList) {
		this.data = feedbackSessionList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null builder gives zero rows, so getView never reads sessions before data has loaded.
		return (data == null) ? 0:data.getSessionCount();
	}

	@Override
	public Object getItem(int position) {
		return (data == null || data.getSessionCount() <= 0)?null:data.getSessionList().get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A row is inflated only when there is no view to recycle; its child views are looked up
		// once here and reused on later binds.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.suggestion_feedback_session_item,null);
			holder.hasReplyFlag = (ImageView) convertView.findViewById(R.id.iconSuggestionListItem);
			holder.userMessage = (TextView) convertView.findViewById(R.id.tvSuggestionFeedbackSessionUserLastMessage);
			holder.replyMessage = (TextView) convertView.findViewById(R.id.tvSuggesionFeedbackSessionLastReplyMessage);
			holder.lastPostTime = (TextView) convertView.findViewById(R.id.tvSuggestionFeedbackSessionLastPostTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A row is filled only for a session with at least one message; index 0 is taken as the
		// user's feedback and index 1, if present, as the reply.
		if(data.getSession(position).getMsgList()!=null&&data.getSession(position).getMsgList().size()>0){
			//是否有回复
			if(data.getUnreadSessionIdList().contains(data.getSession(position).getFeedBackSessionId())){
				holder.hasReplyFlag.setImageResource(R.drawable.suggestion_falg_has_reply);
				
			}else{
				holder.hasReplyFlag.setImageResource(R.drawable.suggestion_item_flag);
			}
			
			holder.userMessage.setText(data.getSession(position).getMsgList().get(0).getContent());
			if(data.getSession(position).getMsgList().size()>1
					&&data.getSession(position).getMsgList().get(1)!=null){
				// Visibility is set in both branches because a recycled row may still show another
				// session's reply line.
				convertView.findViewById(R.id.tvSuggesionFeedbackSessionLastReplyMessage).setVisibility(View.VISIBLE);
				holder.replyMessage.setText(data.getSession(position).getMsgList().get(1).getContent());
				holder.lastPostTime.setText(StringUtil.formatTime4FeedbackMsg(data.getSession(position).getMsgList().get(1).getCreateTime()));
			}else{
				convertView.findViewById(R.id.tvSuggesionFeedbackSessionLastReplyMessage).setVisibility(View.GONE);
				holder.lastPostTime.setText(StringUtil.formatTime4FeedbackMsg(data.getSession(position).getMsgList().get(0).getCreateTime()));
			}
		}
		
		return convertView;
	  }
	class ViewHolder {
		ImageView hasReplyFlag;
		TextView userMessage;
		TextView replyMessage;
		TextView lastPostTime;
	}
 	
	
}
