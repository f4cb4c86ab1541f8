/*
 * Extends the EPUB document so that chapters marked online are handed to a caller-supplied
 * ProcessCallback instead of being read from the book file. Resuming always goes through
 * adjustReadingProgress and skips the temp-file shortcut.
 */
package cn.weldavo.android.doc;

import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;

public class OnlineDocument extends EpubDocument {
	protected ProcessCallback mProcessCallback;

	public OnlineDocument(Bookcase bookInfo, ProcessCallback callback, int lineSpacing, int paragraphSpacing)
			throws Exception {
		super(bookInfo, lineSpacing, paragraphSpacing);
		mProcessCallback = callback;
	}

	@Override
	public boolean watchingToRead() {
		return adjustReadingProgress(mBookInfo.readingBeginPosition, mBookInfo.readingChapterIndex);
	}

	@Override
	public void validateDocument() throws Exception {
	}

	@Override
	protected void handleOnlineChapter(long beginPosition, int curChapterIndex) {
		// alwayWaitProcess is cleared before the chapter, position and index are passed to the
		// callback.
		alwayWaitProcess = false;
		mProcessCallback.fetchChapter(
				mChapterList.get(curChapterIndex),
				beginPosition,
				curChapterIndex);
	}

	public interface ProcessCallback {
		public void fetchChapter(BookChapter chapter, long position, int chapterIndex);
	}
}
