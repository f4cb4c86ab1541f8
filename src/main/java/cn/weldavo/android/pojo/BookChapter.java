/*
 * Chapter record used in several forms: by position range, by EPUB file path, or by an online
 * chapter id with a sequence number. Each constructor fills only its own subset of fields.
 */
package cn.weldavo.android.pojo;

public class BookChapter {

    public int cid;
    public String title;
    public long beginPosition;// 起始位置
    public long endPosition;
    public String epubFilePath;
    public long chapterId;  //用于联通书籍的章节信息中 “章节id”标志
    public int unicomSequenceNo;    //用于联通书籍的章节信息中 “序号”标志

    public BookChapter() {
    }

    public BookChapter(String title, long beginPosition) {
        this.title = title;
        this.beginPosition = beginPosition;
    }

    public BookChapter(int cid, String title, long beginPosition, String epubFilePath) {
        this.cid = cid;
        this.title = title;
        this.beginPosition = beginPosition;
        this.epubFilePath = epubFilePath;
    }

    public BookChapter(String chapterId, int sequenceNo, String chapterTitle) {
        // The id string must parse as a long, for example "105" gives 105; anything else throws
        // NumberFormatException.
        this.chapterId = Long.parseLong(chapterId);
        unicomSequenceNo = sequenceNo;
        title = chapterTitle;
    }

    public BookChapter(String title, long beginPosition, long endPosition) {
        this.title = title;
        this.beginPosition = beginPosition;
        this.endPosition = endPosition;
    }

    public BookChapter(String chapterTitle, String chapterFilePath) {
        title = chapterTitle;
        epubFilePath = chapterFilePath;
    }

    public long getOnlineChapter() {
        // Negative ids map to 0, so isOnlineChapter is true only for a positive chapterId.
        return chapterId > 0 ? chapterId : 0;
    }

    public boolean isOnlineChapter() {
        return getOnlineChapter() > 0;
    }
}
