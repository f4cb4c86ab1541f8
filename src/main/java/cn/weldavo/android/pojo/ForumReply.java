/*
 * Serializable record of one reply within a forum post thread, described field by field below.
 */
package cn.weldavo.android.pojo;

import java.io.Serializable;

public class ForumReply implements Serializable {
	private static final long serialVersionUID = 4344159809541662064L;
	
	public String content;		//回复内容
	public String replyTime;	//回复时间
	public int storey;			//回复楼层
	public int postNo;			//帖子主题no
	public int replyNo;			//回复者no
	public String replyUser;		//回复者
	public int type;			//回复类型（0:普通回复，1：悄悄话）
}
