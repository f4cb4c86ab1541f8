/*
 * Listener interface whose one method receives a BookChapter and an int offset.
 */
package cn.weldavo.android.callback;

import cn.weldavo.android.pojo.BookChapter;

public interface TurnChapterCallback {
	
	public void onTurnChapter(BookChapter chapter,int inOffset);

}
