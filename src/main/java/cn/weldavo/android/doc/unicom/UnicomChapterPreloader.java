/*
 * Preloads chapters of a site book by pairing the base preloader with the shared site extractor.
 */
package cn.weldavo.android.doc.unicom;

import cn.weldavo.android.doc.ChapterPreloader;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.MbookReaderApplication;

public class UnicomChapterPreloader extends ChapterPreloader {

	public UnicomChapterPreloader(Bookcase bookInfo, MbookReaderApplication apps) {
		super(bookInfo, apps);
		mExtractor = UnicomChapterExtractor.get();
	}

	/**
	 * Synchronized because the URL build records the chapter on the shared extractor. The sequence
	 * number sent is chapterIndex + 1, so index 0 requests chapter 1.
	 */
	@Override
	protected synchronized String chapterTaskExecute(long chapterId,
			int chapterIndex) {
		UnicomChapterExtractor extractor = (UnicomChapterExtractor) this.mExtractor;
		String url = extractor.generateChapterContentUrl(mBookInfo.outBookNo,
				chapterId, chapterIndex + 1);
		return extractor.extractChapter(url, mBookInfo.id, chapterIndex);
	}

}
