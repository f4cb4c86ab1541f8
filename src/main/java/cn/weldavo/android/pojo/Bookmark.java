/*
 * Saved reading spot in a book, given by chapter index, begin position and percentage, plus an id,
 * the summary text and a creation time. The constructor sets every field.
 */
package cn.weldavo.android.pojo;

public class Bookmark {
	
	public int mid;
	public int bookId;
	public String summary;		//也是选中的文本
	public long beginPosition;
	public int chapterIndex;
	public int percentage;
	public String createTime;
	
	public Bookmark(int mid, int bookId, String summary, long beginPosition, int chapterIndex, int percentage, String createTime) {
		this.mid = mid;
		this.bookId = bookId;
		this.summary = summary;
		this.beginPosition = beginPosition;
		this.chapterIndex = chapterIndex;
		this.percentage = percentage;
		this.createTime =createTime;
	}
}
