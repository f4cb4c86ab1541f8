/*
 * Binds the messages of one feedback session, held in a protobuf builder, to chat rows. Each row's
 * layout holds both a user block and a reply block, and the message type decides which block is
 * visible. updateData replaces the builder and redraws the list. Rows are recycled, with their
 * text views cached in a ViewHolder stored in the row's tag.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgType;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.StringUtil;

//1.区分聊天记录的来源是用户提交的反馈还是管理员回复的，不同来源的内容显示在聊天界面的不同位置便于用户查看
//2.每条反馈信息都显示发送时间
public class SuggestionFeedbackSessionDetailListAadpter extends BaseAdapter {

	LayoutInflater inflater;
	FeedBackMsgList.Builder data;
	Context context;

	public SuggestionFeedbackSessionDetailListAadpter(
			FeedBackMsgList.Builder data, Context context) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public void updateData(FeedBackMsgList.Builder data){
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null builder yields zero rows, so getView only runs once messages are present.
		return (data == null) ? 0:data.getMsgCount();		
	}

	@Override
	public Object getItem(int position) {
		return (data == null || data.getMsgCount()-1 <= position)?null:data.getMsg(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position - 1;
	}
	
	class ViewHolder {
		TextView userWords;
		TextView userWordsTime;
		TextView replyWords;
		TextView replyWordsTime;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in; its four text views are then
		// looked up once.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.suggestion_feedback_session_detail_list_item, null);
			holder.userWords = (TextView) convertView.findViewById(R.id.tvFeedbackUserWords);
			holder.userWordsTime  = (TextView) convertView.findViewById(R.id.tvFeedbackUserWordsTime);
			holder.replyWords = (TextView) convertView.findViewById(R.id.tvFeedbackReplyWords);
			holder.replyWordsTime = (TextView) convertView.findViewById(R.id.tvFeedbackReplyWordsTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only MEMBER messages go to the user side; every other type is shown as a reply.
		FeedBackMsgType msgType = data.getMsg(position).getType();
		if(msgType ==  FeedBackMsgType.MEMBER){
			// Both blocks are toggled on every bind because a recycled row may still show the
			// other side's block.
			convertView.findViewById(R.id.llSuggestion_user_words).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.llSuggestion_reply_words).setVisibility(View.GONE);
			holder.userWords.setText(data.getMsg(position).getContent());
			holder.userWordsTime.setText(StringUtil.formatTime4FeedbackMsg(data.getMsg(position).getCreateTime()));
		}else{
			convertView.findViewById(R.id.llSuggestion_user_words).setVisibility(View.GONE);
			convertView.findViewById(R.id.llSuggestion_reply_words).setVisibility(View.VISIBLE);				
			holder.replyWords.setText(data.getMsg(position).getContent());
			holder.replyWordsTime.setText(StringUtil.formatTime4FeedbackMsg(data.getMsg(position).getCreateTime()));
		}
		// This is applied on every bind, to new and recycled views alike, so the row itself is
		// never marked clickable.
		convertView.setClickable(false);
		return convertView;
	  }
}
