/*
 * Holds the views of one comment list row. There is a host comment block and a reply block, each
 * with cover, name, time, content, a play button with duration and a play control area. The row
 * also has thumbs-up, report and reply buttons and a divider. The trailing fields record the
 * comment and reply ids shown, the row position and a playing flag.
 */
package cn.weldavo.android.pojo;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weldavo.android.ui.ListViewItemButton;

public class CommentHolder {
	public RelativeLayout relativ_host;
	public ImageView image_cover_host;
	public TextView txt_name_host;
	public TextView txt_time_host;
	public TextView txt_content_host;
	public Button btn_play_host;
	public TextView txt_duration_host;
	public LinearLayout linear_play_control_host;
	
	public RelativeLayout relativ_reply;
	public ImageView image_cover_reply;
	public TextView txt_name_reply;
	public TextView txt_time_reply;
	public TextView txt_content_reply;
	public Button btn_play_reply;
	public TextView txt_duration_reply;
	public LinearLayout linear_play_control_reply;
	
	public LinearLayout linear_reply_control;
	public ListViewItemButton btn_thumUp;
	public ListViewItemButton btn_report;
	public ListViewItemButton btn_reply;
	
	public LinearLayout linear_diver;
	
	public int commentId;
	public int replyId;
	public boolean isPlaying;
	public int position;
}
