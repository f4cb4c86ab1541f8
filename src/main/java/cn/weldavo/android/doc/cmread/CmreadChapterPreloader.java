/*
 * Preloads chapters of a mobile reading service book through the shared CmreadChapterExtractor,
 * building each chapter's content URL from the book's outside number.
 */
package cn.weldavo.android.doc.cmread;

import cn.weldavo.android.doc.ChapterPreloader;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.MbookReaderApplication;

/*@Description :  抓取移动中国移动的章节  
 */
public class CmreadChapterPreloader extends ChapterPreloader {
	
	public CmreadChapterPreloader(Bookcase bookInfo,
			MbookReaderApplication apps) {
		super(bookInfo, apps);
		mExtractor = CmreadChapterExtractor.get();
	}

	@Override
	protected synchronized String chapterTaskExecute(long chapterId, int chapterIndex) {
		CmreadChapterExtractor extractor = (CmreadChapterExtractor)mExtractor;
		String url = extractor.generateChapterContentUrl(mBookInfo.outBookNo, (int)chapterId);
		return extractor.extractChapter(url, mBookInfo.outBookNo, (int)chapterId, mBookInfo.id, chapterIndex, mExtractor.isNeedAutoPayment());
	}

}
