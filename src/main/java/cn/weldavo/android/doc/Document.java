/*
 * A paged reader over one text file that works in file byte positions, so a page start can be
 * saved and reopened without decoding the whole text. After construction and initDocument, the
 * navigation calls move the page start and set mPageEnd to -1; prepareGetLines then lays the page
 * out, and getNextLine hands out its lines one by one. layoutPage and previousPageStart pull text
 * into mContentBuf on demand through scrollDownBuffer and scrollUpBuffer, and trimBuffer keeps the
 * buffer bounded. Each change to the buffer also updates mByteMetaList, so bytePositionOf and
 * charIndexOf can translate between character indexes and byte positions. Chapter extraction runs
 * on its own thread and shares mChapterList, stopProcessFlag and mProcessFinished with the reading
 * side; the copy-on-write list and the volatile flags let each side see the other's writes.
 */
package cn.weldavo.android.doc;

import android.graphics.Paint;
import android.util.Log;

import cn.weldavo.android.callback.TurnChapterCallback;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.utils.Encoding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书籍文档，按字节位置分页。文件中 [mReadByteBeginOffset, mReadByteEndOffset) 的字节解码后放在 mContentBuf 中，
 * 当前页从缓冲的 mPageCharOffsetInBuffer 处开始。行按绘制区域的宽度和画笔断开，一页的行数使行高加行距（段尾加段距）
 * 排满绘制区域的高度；空白段落不占行。章节列表先从数据库读取，没有时在后台由 doExtractChapter 抽取并保存。
 */
public abstract class Document {
	/* 每次读入的字节数 */
	private static final int BLOCK_SIZE = 8192;
	/* getNextLine 返回的标志：一行、两端对齐、段尾 */
	private static final int LINE = 1;
	/**
	 * Each flag is ORed with LINE, so getNextLine returns 3 for a line that continues its
	 * paragraph and 5 for a paragraph's last line.
	 */
	private static final int LINE_JUSTIFIED = 2;
	private static final int LINE_PARAGRAPH_END = 4;

	protected Bookcase mBookInfo;
	/**
	 * Used to decode bytes and also by byteLength and getSafetyPosition to work out character
	 * sizes. Only UTF8 is handled apart; every other encoding is treated as two bytes per
	 * non-ASCII character.
	 */
	protected Encoding mEncoding = Encoding.GBK;
	/* 正在阅读的文件：整个 txt，或 epub 的一个章节 */
	protected RandomAccessFile mRandBookFile;
	protected long mFileSize;
	protected List<BookChapter> mChapterList = new CopyOnWriteArrayList<BookChapter>();
	/* 为 true 时停止后台处理 */
	protected volatile boolean stopProcessFlag;
	/* 为 false 时阅读面板不再等待文档就绪 */
	protected volatile boolean alwayWaitProcess = true;
	/* 读入的章节文件，-1 表示整本书是一个文件 */
	protected int mReadChapterIndex = -1;
	protected long mReadByteBeginOffset;
	protected long mReadByteEndOffset;
	protected StringBuilder mContentBuf = new StringBuilder();
	/**
	 * Index in mContentBuf where the current page starts. Prepending in scrollUpBuffer and
	 * trimming in trimBuffer shift it so it keeps pointing at the same text.
	 */
	protected int mPageCharOffsetInBuffer;
	/**
	 * Rough character capacity of a page, set by onResetTextSize. previousPageStart uses it only
	 * to decide how much earlier text to read in.
	 */
	protected int mMaxCharCountPerPage = 1;
	/* 缓冲中每段及每次读入的开始处：字符下标与文件中的字节位置 */
	protected List<ByteMeta> mByteMetaList = new ArrayList<ByteMeta>();

	private int mLineSpacing;
	private int mParagraphSpacing;
	private int mRenderWidth;
	private int mRenderHeight;
	private int mCharCountPerLine = 1;
	private Paint mPaint;
	private TurnChapterCallback mTurnChapterCallback;
	private int mNotifiedChapterIndex = -1;
	private volatile boolean mProcessFinished;
	private boolean mProcessFinishSeen;
	/* 之前各页的开始：{读入的章节文件, 字节位置} */
	private LinkedList<long[]> mPrevPages = new LinkedList<long[]>();
	/* 当前页的行 {开始, 结束, 标志}，mPageEnd 为页尾的字符下标，-1 表示要重新排版 */
	private List<int[]> mPageLines = new ArrayList<int[]>();
	/**
	 * Cached result of layoutPage, valid while the paint's text size equals mLayoutTextSize.
	 */
	private int mPageEnd = -1;
	private float mLayoutTextSize;
	private int mNextLine;

	protected static class ByteMeta {
		int charIndex;
		long bytePosition;

		ByteMeta(int charIndex, long bytePosition) {
			this.charIndex = charIndex;
			this.bytePosition = bytePosition;
		}
	}

	/**
	 * Saved chapters are loaded before initDocument checks the list, so a book whose chapters are
	 * already stored skips extraction. A missing file aborts construction with
	 * FileNotFoundException.
	 */
	protected Document(Bookcase bookInfo, int lineSpacing, int paragraphSpacing) throws Exception {
		mBookInfo = bookInfo;
		mLineSpacing = lineSpacing;
		mParagraphSpacing = paragraphSpacing;
		validateDocument();
		List<BookChapter> savedChapters = MbookAppDAO.get().getBookAllChapterList(bookInfo.id);
		if (savedChapters != null) {
			mChapterList.addAll(savedChapters);
		}
	}

	/**
	 * 抽取章节加入 mChapterList，在后台线程中运行，stopProcessFlag 为 true 时应停止。
	 */
	protected abstract void doExtractChapter() throws Exception;

	public void validateDocument() throws Exception {
		if (mBookInfo.filePath == null || !new File(mBookInfo.filePath).isFile()) {
			throw new FileNotFoundException("书籍文件不存在：" + mBookInfo.filePath);
		}
	}

	/**
	 * 设置绘制区域和画笔；数据库中没有章节时开始在后台抽取章节。
	 */
	public Document initDocument(int renderWidth, int renderHeight, Paint paint) {
		mPaint = paint;
		switchOrientation(renderWidth, renderHeight);
		if (mChapterList.isEmpty()) {
			Thread extractor = new Thread(new Runnable() {
				@Override
				public void run() {
					// Chapters are saved only when extraction was not stopped and found something.
					// mProcessFinished is set after the try, so it becomes true whether extraction
					// succeeded or threw.
					try {
						doExtractChapter();
						if (!stopProcessFlag && !mChapterList.isEmpty()) {
							MbookAppDAO.get().saveBookChapterList(mBookInfo.id, mChapterList);
						}
					} catch (Exception e) {
						Log.e("Document", "extract chapters of " + mBookInfo.filePath, e);
					}
					mProcessFinished = true;
				}
			}, "ChapterExtractor-" + mBookInfo.id);
			// As a daemon, a running extraction does not keep the process from exiting; onStop
			// asks it to stop through stopProcessFlag.
			extractor.setDaemon(true);
			extractor.start();
		} else {
			mProcessFinished = true;
		}
		return this;
	}

	/**
	 * 打开保存的阅读位置，成功时返回 true。
	 */
	public boolean watchingToRead() {
		return adjustReadingProgress(mBookInfo.readingBeginPosition, mBookInfo.readingChapterIndex);
	}

	/**
	 * 是否还要等待文档就绪。章节抽取结束且有章节后，再等一次（使 watchingToRead 在抽取结束后至少再试一次）就不再等。
	 */
	public boolean isAlwayWaitProcess() {
		// Once extraction has ended with chapters, the first call still returns true and every
		// later call returns false. If it ends with no chapters, this keeps returning
		// alwayWaitProcess.
		if (alwayWaitProcess && mProcessFinished && !mChapterList.isEmpty()) {
			if (mProcessFinishSeen) {
				return false;
			}
			mProcessFinishSeen = true;
		}
		return alwayWaitProcess;
	}

	public boolean canRead() {
		return mRandBookFile != null;
	}

	public void switchOrientation(int renderWidth, int renderHeight) {
		mRenderWidth = renderWidth;
		mRenderHeight = renderHeight;
		onResetTextSize();
	}

	/**
	 * 画笔的字号已改变：保持页首，重新排版。
	 */
	public void onResetTextSize() {
		// Example: a 480x800 area, 24px per full-width character, text height 30 and line spacing
		// 10 give 20 characters per line and (800+10)/(30+10) = 20 lines, so the capacity is 400.
		// Clearing the history and mPageEnd forces a fresh layout.
		float charWidth = Math.max(1, mPaint.measureText("国"));
		int lines = Math.max(1, (int) ((mRenderHeight + mLineSpacing) / (getTextHeight() + mLineSpacing)));
		mCharCountPerLine = Math.max(1, (int) (mRenderWidth / charWidth));
		mMaxCharCountPerPage = mCharCountPerLine * lines;
		invalidatePrevPagesCache();
		mPageEnd = -1;
	}

	/**
	 * 不含行距的行高。
	 */
	public float getTextHeight() {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float height = fm.descent - fm.ascent;
		return height > 0 ? height : mPaint.getTextSize();
	}

	public void prepareGetLines() {
		layoutPage();
		mNextLine = 0;
		notifyChapterChange();
	}

	/**
	 * 把当前页的下一行加到 out。
	 * 
	 * @return 0 表示本页已没有行；否则为标志：2 两端对齐，4 段尾
	 */
	public byte getNextLine(StringBuilder out) {
		// Returns 0 until prepareGetLines has laid the page out, and again after any page change
		// resets mPageEnd. So prepareGetLines must run before each page is read.
		if (mPageEnd < 0 || mNextLine >= mPageLines.size()) {
			return 0;
		}
		int[] line = mPageLines.get(mNextLine++);
		out.append(mContentBuf, line[0], line[1]);
		return (byte) line[2];
	}

	public void calculatePagePosition() {
		layoutPage();
	}

	public boolean turnNextPage() {
		int end = layoutPage();
		// hasTextFrom may read further blocks; a page followed only by blank text counts as the
		// last page.
		if (mPageLines.isEmpty() || !hasTextFrom(end)) {
			return false;
		}
		// The start is recorded before moving so turnPreviousPage can return to exactly this
		// boundary. Laying out backward from a mid-paragraph point may not reproduce the page
		// breaks made going forward.
		mPrevPages.push(new long[] { mReadChapterIndex, getPageBeginPosition() });
		mPageCharOffsetInBuffer = end;
		mPageEnd = -1;
		trimBuffer();
		return true;
	}

	public boolean turnPreviousPage() {
		long begin = getPageBeginPosition();
		if (!mPrevPages.isEmpty()) {
			long[] prev = mPrevPages.pop();
			// An entry from another chapter file, or one not before the current start, is stale,
			// for example after a jump. The whole history is then dropped and the page is rebuilt
			// by laying out backward.
			if (prev[0] == mReadChapterIndex && prev[1] < begin) {
				int index = charIndexOf(prev[1]);
				if (index >= 0) {
					mPageCharOffsetInBuffer = index;
					mPageEnd = -1;
				} else {
					// The old start was trimmed out of the buffer, so the buffer is reloaded from
					// it; equal offsets make scrollDownBuffer empty the buffer first.
					mReadByteBeginOffset = prev[1];
					mReadByteEndOffset = prev[1];
					scrollDownBuffer();
				}
				trimBuffer();
				return true;
			}
			mPrevPages.clear();
		}
		int start = previousPageStart(mPageCharOffsetInBuffer);
		if (start < 0) {
			return false;
		}
		mPageCharOffsetInBuffer = start;
		mPageEnd = -1;
		trimBuffer();
		return true;
	}

	public boolean hasNextChapter() {
		return getReadingChapterIndex() + 1 < mChapterList.size();
	}

	public boolean hasPreviousChapter() {
		return getReadingChapterIndex() > 0;
	}

	public boolean turnNextChapter() {
		int index = getReadingChapterIndex() + 1;
		return index < mChapterList.size() && adjustReadingProgress(mChapterList.get(index).beginPosition, index);
	}

	public boolean turnPreviousChapter() {
		int index = getReadingChapterIndex() - 1;
		return index >= 0 && adjustReadingProgress(mChapterList.get(index).beginPosition, index);
	}

	/**
	 * 跳到文件中的一个比例处。
	 * 
	 * @param percentage 0 到 1 之间的比例，1 为最后一页
	 */
	public boolean adjustReadingProgress(float percentage) {
		if (mFileSize <= 0) {
			return false;
		}
		invalidatePrevPagesCache();
		// Example: in a 1,000,000-byte file, 0.5 aims at byte 500000, which is moved back to just
		// after the last newline in the 8192 bytes before it. A value of 1 or more opens the last
		// page instead.
		long position = percentage >= 1 ? getBackmostPosition() : getSafetyPosition((long) (mFileSize * Math.max(0, percentage)));
		mReadByteBeginOffset = position;
		mReadByteEndOffset = position;
		scrollDownBuffer();
		return true;
	}

	/**
	 * 跳到页首的字节位置；整本书是一个文件时章节序号由位置决定。
	 */
	public boolean adjustReadingProgress(long beginPosition, int chapterIndex) {
		if (mFileSize <= 0) {
			return false;
		}
		invalidatePrevPagesCache();
		// Negative or out-of-range positions fall back to the file start. Otherwise the page
		// starts exactly at the given byte.
		long position = beginPosition >= 0 && beginPosition < mFileSize ? beginPosition : 0;
		mReadByteBeginOffset = position;
		mReadByteEndOffset = position;
		scrollDownBuffer();
		return true;
	}

	/**
	 * 读到页尾的字节占文件的百分比，0 到 100。
	 */
	public float calculateReadingProgress() {
		if (mFileSize <= 0) {
			return 0;
		}
		// Measured at the page end. Example: a page ending at byte 250000 of a 1,000,000-byte file
		// gives 25.
		return 100f * bytePositionOf(layoutPage()) / mFileSize;
	}

	public int getCharCountOfCurPage() {
		return layoutPage() - mPageCharOffsetInBuffer;
	}

	public String getCurrentPageFrontText(int count) {
		int end = layoutPage();
		return mContentBuf.substring(mPageCharOffsetInBuffer, Math.min(end, mPageCharOffsetInBuffer + count));
	}

	public long getPageBeginPosition() {
		return bytePositionOf(mPageCharOffsetInBuffer);
	}

	public int getReadingChapterIndex() {
		return mReadChapterIndex;
	}

	public BookChapter getCurrentReadingChapter() {
		int index = getReadingChapterIndex();
		return index >= 0 && index < mChapterList.size() ? mChapterList.get(index) : null;
	}

	public String getBookPromptInfo() {
		return mBookInfo.bookName;
	}

	public int getChapterCount() {
		return mChapterList.size();
	}

	public List<BookChapter> getChapterList() {
		return mChapterList;
	}

	public void mergeAdditionalChapter(List<BookChapter> additionalChapterList) {
		mChapterList.addAll(additionalChapterList);
	}

	public void setTurnChapterCallback(TurnChapterCallback callback) {
		mTurnChapterCallback = callback;
	}

	public void onStop() {
		stopProcessFlag = true;
		try {
			if (mRandBookFile != null) {
				mRandBookFile.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * 章节改变时通知回调；只有在线章节需要（用于预加载其后的章节）。
	 */
	private void notifyChapterChange() {
		int index = getReadingChapterIndex();
		// Fires once per change of chapter index, not on every page. The index is remembered even
		// for local chapters, so staying inside one chapter does not fire again.
		if (index != mNotifiedChapterIndex && index >= 0 && index < mChapterList.size()) {
			mNotifiedChapterIndex = index;
			BookChapter chapter = mChapterList.get(index);
			if (mTurnChapterCallback != null && chapter.isOnlineChapter()) {
				mTurnChapterCallback.onTurnChapter(chapter, index);
			}
		}
	}

	protected void invalidatePrevPagesCache() {
		mPrevPages.clear();
	}

	/**
	 * 从 mReadByteEndOffset 读入一块解码加到缓冲尾部。mReadByteBeginOffset 与 mReadByteEndOffset 相等时先清空缓冲，
	 * 当前页从该位置开始。
	 */
	protected void scrollDownBuffer() {
		// Equal offsets mean an empty range; every jump uses this to restart the buffer at that
		// byte position.
		if (mReadByteBeginOffset == mReadByteEndOffset) {
			mContentBuf.setLength(0);
			mByteMetaList.clear();
			mPageCharOffsetInBuffer = 0;
		}
		mPageEnd = -1;
		if (mReadByteEndOffset >= mFileSize) {
			return;
		}
		try {
			byte[] bytes = readBytes(mReadByteEndOffset, (int) Math.min(BLOCK_SIZE, mFileSize - mReadByteEndOffset));
			// The end offset advances only by the bytes actually decoded, so a multi-byte
			// character cut by the block edge is read again at the start of the next block.
			// endOfInput is true only for the block that reaches the file end.
			mReadByteEndOffset += decodeInto(bytes, mReadByteEndOffset, mReadByteEndOffset + bytes.length >= mFileSize, mContentBuf.length());
		} catch (IOException e) {
			Log.e("Document", "read " + mBookInfo.filePath, e);
		}
	}

	/**
	 * 在缓冲头部加入前面的一块文字，返回是否加入了。
	 */
	private boolean scrollUpBuffer() {
		if (mReadByteBeginOffset <= 0) {
			return false;
		}
		try {
			// Starting at a line or character start keeps the prepended bytes from beginning in
			// the middle of a character.
			long start = getSafetyPosition(Math.max(0, mReadByteBeginOffset - BLOCK_SIZE));
			byte[] bytes = readBytes(start, (int) (mReadByteBeginOffset - start));
			int length = mContentBuf.length();
			decodeInto(bytes, start, true, 0);
			mReadByteBeginOffset = start;
			// The page offset grows by the number of inserted characters, so it still points at
			// the same text.
			mPageCharOffsetInBuffer += mContentBuf.length() - length;
			mPageEnd = -1;
			return true;
		} catch (IOException e) {
			Log.e("Document", "read " + mBookInfo.filePath, e);
			return false;
		}
	}

	/**
	 * 解码文件中 bytePosition 起的 bytes，插入缓冲的 at 处，并记下其中各段开始的位置。
	 * 
	 * @return 解码用去的字节数（末尾不完整的字符留待下次）
	 */
	private int decodeInto(byte[] bytes, long bytePosition, boolean endOfInput, int at) {
		// A fresh decoder per call carries no state between blocks. Malformed or unmappable bytes
		// become replacement characters instead of throwing.
		CharsetDecoder decoder = Charset.forName(mEncoding.getName()).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer in = ByteBuffer.wrap(bytes);
		CharBuffer out = CharBuffer.allocate(bytes.length + 1);
		decoder.decode(in, out, endOfInput);
		if (endOfInput) {
			decoder.flush(out);
		}
		out.flip();
		int count = out.length();
		// When text is inserted in front, each meta at or after the insertion point moves right by
		// the inserted count. When appending, none move.
		for (ByteMeta meta : mByteMetaList) {
			if (at < mContentBuf.length() && meta.charIndex >= at) {
				meta.charIndex += count;
			}
		}
		List<ByteMeta> metas = new ArrayList<ByteMeta>();
		metas.add(new ByteMeta(at, bytePosition));
		// 换行在 GBK 和 UTF-8 中都是单字节，第 n 个换行字符对应第 n 个换行字节
		int byteIndex = 0;
		// Byte 0x0A never occurs inside a multi-byte character in either encoding: UTF-8
		// continuation bytes are at least 0x80 and GBK trail bytes at least 0x40. So scanning the
		// bytes for the next newline stays in step with the characters.
		for (int i = 0; i < count; i++) {
			if (out.charAt(i) == '\n') {
				while (bytes[byteIndex] != '\n') {
					byteIndex++;
				}
				byteIndex++;
				// Example: a newline that is the 120th byte of a block read at 4096 gives a meta
				// at byte 4216 for the next paragraph.
				metas.add(new ByteMeta(at + i + 1, bytePosition + byteIndex));
			}
		}
		// New metas go in front when prepending and at the end when appending. This keeps the list
		// sorted by both charIndex and bytePosition, which the backward scans rely on.
		mByteMetaList.addAll(at == 0 ? 0 : mByteMetaList.size(), metas);
		mContentBuf.insert(at, out);
		return in.position();
	}

	private byte[] readBytes(long position, int length) throws IOException {
		byte[] bytes = new byte[length];
		mRandBookFile.seek(position);
		mRandBookFile.readFully(bytes);
		return bytes;
	}

	private int byteLength(char c) {
		if (c < 0x80) {
			return 1;
		}
		if (mEncoding == Encoding.UTF8) {
			// Surrogates count 2 each, so a pair adds up to the 4 bytes UTF-8 uses for it.
			return c < 0x800 || Character.isSurrogate(c) ? 2 : 3;
		}
		return 2;
	}

	/**
	 * 缓冲中字符下标处的字节位置。
	 */
	private long bytePositionOf(int charIndex) {
		ByteMeta base = null;
		// Takes the nearest meta at or before the index, then adds the byte lengths of the
		// characters after it. Example in GBK: meta {100, 5000} with "a中b" at 100..102 puts index
		// 103 at 5000+1+2+1 = 5004.
		for (int i = mByteMetaList.size() - 1; i >= 0 && base == null; i--) {
			if (mByteMetaList.get(i).charIndex <= charIndex) {
				base = mByteMetaList.get(i);
			}
		}
		if (base == null) {
			return mReadByteBeginOffset;
		}
		long position = base.bytePosition;
		for (int i = base.charIndex; i < charIndex; i++) {
			position += byteLength(mContentBuf.charAt(i));
		}
		return position;
	}

	/**
	 * 字节位置在缓冲中的字符下标，不在缓冲中或不在字符开头时返回 -1。
	 */
	private int charIndexOf(long bytePosition) {
		if (bytePosition < mReadByteBeginOffset || bytePosition > mReadByteEndOffset) {
			return -1;
		}
		ByteMeta base = null;
		for (int i = mByteMetaList.size() - 1; i >= 0 && base == null; i--) {
			if (mByteMetaList.get(i).bytePosition <= bytePosition) {
				base = mByteMetaList.get(i);
			}
		}
		if (base == null) {
			return -1;
		}
		long position = base.bytePosition;
		int index = base.charIndex;
		while (position < bytePosition && index < mContentBuf.length()) {
			position += byteLength(mContentBuf.charAt(index++));
		}
		// Gives -1 when the walk overshoots, meaning the position falls inside a character, or
		// when it stops at the buffer end short of the position.
		return position == bytePosition ? index : -1;
	}

	/**
	 * 当前页之前只留约一块文字，之后只留几块，其余丢弃。
	 */
	private void trimBuffer() {
		// The front is trimmed only after more than 4 blocks (32768 characters) have piled up
		// before the page. The cut goes at the last meta at least one block before the page,
		// because a meta carries an exact byte position for the new range start; a meta at 0 is
		// never chosen.
		if (mPageCharOffsetInBuffer > 4 * BLOCK_SIZE) {
			ByteMeta cut = null;
			for (ByteMeta meta : mByteMetaList) {
				if (meta.charIndex > 0 && meta.charIndex <= mPageCharOffsetInBuffer - BLOCK_SIZE) {
					cut = meta;
				}
			}
			if (cut != null) {
				int count = cut.charIndex;
				mContentBuf.delete(0, count);
				for (int i = mByteMetaList.size() - 1; i >= 0; i--) {
					ByteMeta meta = mByteMetaList.get(i);
					if (meta.charIndex < count) {
						mByteMetaList.remove(i);
					} else {
						meta.charIndex -= count;
					}
				}
				mReadByteBeginOffset = cut.bytePosition;
				mPageCharOffsetInBuffer -= count;
				mPageEnd = -1;
			}
		}
		// The tail is trimmed when more than 8 blocks lie after the page start. The buffer is cut
		// at the first meta at least 2 blocks past the page, and mReadByteEndOffset moves back to
		// that meta's byte so scrollDownBuffer rereads from there. The meta at the cut stays and
		// marks the buffer end.
		if (mContentBuf.length() - mPageCharOffsetInBuffer > 8 * BLOCK_SIZE) {
			for (int i = 0; i < mByteMetaList.size(); i++) {
				ByteMeta meta = mByteMetaList.get(i);
				if (meta.charIndex >= mPageCharOffsetInBuffer + 2 * BLOCK_SIZE) {
					mContentBuf.setLength(meta.charIndex);
					mReadByteEndOffset = meta.bytePosition;
					while (mByteMetaList.size() > i + 1) {
						mByteMetaList.remove(i + 1);
					}
					mPageEnd = -1;
					break;
				}
			}
		}
	}

	/**
	 * 字节位置所在行的开头；一块之内没有换行时退到一个字符的开头。
	 */
	protected long getSafetyPosition(long position) {
		// Example: aiming at 20000 with the last newline of bytes 11808..19999 at 19500 returns
		// 19501. With no newline, UTF-8 gives the last byte that is not a continuation byte. GBK
		// gives the byte after the last byte below 0x40, since such a byte cannot be part of a
		// two-byte character. If nothing is found or the read fails, the position comes back
		// unchanged.
		if (position <= 0) {
			return 0;
		}
		try {
			position = Math.min(position, mFileSize);
			long start = Math.max(0, position - BLOCK_SIZE);
			byte[] bytes = readBytes(start, (int) (position - start));
			for (int i = bytes.length - 1; i >= 0; i--) {
				if (bytes[i] == '\n') {
					return start + i + 1;
				}
			}
			if (start == 0) {
				return 0;
			}
			for (int i = bytes.length - 1; i >= 0; i--) {
				int b = bytes[i] & 0xFF;
				if (mEncoding == Encoding.UTF8 ? (b & 0xC0) != 0x80 : b < 0x40) {
					return start + (mEncoding == Encoding.UTF8 ? i : i + 1);
				}
			}
		} catch (IOException e) {
			Log.e("Document", "read " + mBookInfo.filePath, e);
		}
		return position;
	}

	/**
	 * 当前文件最后一页的页首字节位置。
	 */
	protected long getBackmostPosition() {
		// Loads the whole tail from a line start about one block before the end, then lays one
		// page out backward from the end of the file. This replaces the buffer, and the caller
		// then rebuilds it from the returned position.
		long position = getSafetyPosition(Math.max(0, mFileSize - BLOCK_SIZE));
		mReadByteBeginOffset = position;
		mReadByteEndOffset = position;
		scrollDownBuffer();
		while (mReadByteEndOffset < mFileSize) {
			scrollDownBuffer();
		}
		int start = previousPageStart(mContentBuf.length());
		return start < 0 ? position : bytePositionOf(start);
	}

	private static boolean isBlank(char c) {
		// Full-width space, no-break space and the byte-order mark count as blank, so paragraphs
		// made only of them take no line.
		return Character.isWhitespace(c) || c == '\u3000' || c == '\u00a0' || c == '\uFEFF';
	}

	/**
	 * Only ASCII letters and digits form words that must not be split; CJK text may break between
	 * any two characters.
	 */
	private static boolean isWordChar(char c) {
		return c < 0x80 && Character.isLetterOrDigit(c);
	}

	private boolean hasTextFrom(int index) {
		while (true) {
			for (; index < mContentBuf.length(); index++) {
				if (!isBlank(mContentBuf.charAt(index))) {
					return true;
				}
			}
			if (mReadByteEndOffset >= mFileSize) {
				return false;
			}
			scrollDownBuffer();
		}
	}

	/**
	 * 从 start 起的段落在缓冲中的结尾（换行的下标，或缓冲的长度）；需要时读入后面的文字，start 已到文件尾时返回 -1。
	 */
	private int paragraphEnd(int start) {
		while (true) {
			int end = mContentBuf.indexOf("\n", start);
			if (end >= 0) {
				return end;
			}
			// A paragraph running more than 4 blocks past start is cut at the buffer end instead
			// of reading further, which bounds the buffer. -1 means start is already at the end of
			// the file's text.
			if (mReadByteEndOffset >= mFileSize || mContentBuf.length() - start > 4 * BLOCK_SIZE) {
				return start < mContentBuf.length() ? mContentBuf.length() : -1;
			}
			scrollDownBuffer();
		}
	}

	private int visibleEnd(int start, int end) {
		while (end > start && isBlank(mContentBuf.charAt(end - 1))) {
			end--;
		}
		return end;
	}

	/**
	 * 从 start 起能排在一行中的字符数，不在英文单词中间断开。
	 */
	private int breakLine(int start, int end) {
		// 从估计的字数起加倍找到排不下的字数，再二分：low 能排下，high 排不下
		int low = 0;
		// Example: with an estimate of 20 and 100 characters left, suppose 20 fits and 40 does
		// not. The binary search then narrows 20..40 to the largest count whose width fits
		// mRenderWidth.
		int high = Math.min(end - start, mCharCountPerLine);
		while (low < end - start && fitsInLine(start, high)) {
			low = high;
			high = Math.min(end - start, high * 2);
		}
		while (low < end - start && high - low > 1) {
			int middle = (low + high) >>> 1;
			if (fitsInLine(start, middle)) {
				low = middle;
			} else {
				high = middle;
			}
		}
		// At least one character is taken even when none fits, so layout always advances.
		int count = Math.max(1, low);
		int lineEnd = start + count;
		// A break that falls between two word characters moves back to just after the last space
		// in the line. With no space, the word is split where the break fell.
		if (lineEnd < end && isWordChar(mContentBuf.charAt(lineEnd - 1)) && isWordChar(mContentBuf.charAt(lineEnd))) {
			for (int i = lineEnd - 1; i > start; i--) {
				if (mContentBuf.charAt(i) == ' ') {
					return i + 1 - start;
				}
			}
		}
		return count;
	}

	private boolean fitsInLine(int start, int count) {
		return mPaint.measureText(mContentBuf, start, start + count) <= mRenderWidth;
	}

	/**
	 * 排出当前页的行。
	 * 
	 * @return 页尾的字符下标（其后的空白段落也算在本页中）
	 */
	private int layoutPage() {
		// The cached page is reused only while the paint's text size is the one it was laid out
		// with.
		if (mPageEnd >= 0 && mLayoutTextSize == mPaint.getTextSize()) {
			return mPageEnd;
		}
		mLayoutTextSize = mPaint.getTextSize();
		mPageLines.clear();
		float textHeight = getTextHeight();
		float top = 0;
		int index = mPageCharOffsetInBuffer;
		while (true) {
			int paragraphEnd = paragraphEnd(index);
			if (paragraphEnd < 0) {
				break;
			}
			int next = paragraphEnd < mContentBuf.length() ? paragraphEnd + 1 : paragraphEnd;
			int contentEnd = visibleEnd(index, paragraphEnd);
			// Blank paragraphs take no line. Because index passes over them, blank lines after the
			// last drawn line still belong to this page.
			if (contentEnd == index) {
				index = next;
				continue;
			}
			// The first line is always placed, even if it is taller than the area. Example: height
			// 800, text height 30 and spacing 10 inside one paragraph give tops 0, 40 ... 760; at
			// top 800 the next line would reach 830, so the page holds 20 lines.
			if (top + textHeight > mRenderHeight && !mPageLines.isEmpty()) {
				break;
			}
			int lineEnd = index + breakLine(index, contentEnd);
			boolean paragraphOver = lineEnd >= contentEnd;
			mPageLines.add(new int[] { index, lineEnd, LINE | (paragraphOver ? LINE_PARAGRAPH_END : LINE_JUSTIFIED) });
			top += textHeight + (paragraphOver ? mParagraphSpacing : mLineSpacing);
			index = paragraphOver ? next : lineEnd;
		}
		mPageEnd = index;
		return index;
	}

	/**
	 * 以缓冲中的 end 为页尾向前排满一页。
	 * 
	 * @return 页首的字符下标；前面没有文字时返回 -1
	 */
	private int previousPageStart(int end) {
		// 先读入足够的前文：页尾前至少两页的字数，且其前有一个段落的开头（段落极长时最多读入几块）
		while ((end < 2 * mMaxCharCountPerPage + 2 || mContentBuf.lastIndexOf("\n", end - 2 * mMaxCharCountPerPage - 2) < 0)
				&& end < 8 * BLOCK_SIZE) {
			// Example: with a capacity of 400, text is prepended until end is at least 802 and a
			// newline lies at or before end-802, unless end reaches 65536 or the file start. end
			// shifts by each inserted count so it still marks the same text.
			int length = mContentBuf.length();
			if (!scrollUpBuffer()) {
				break;
			}
			end += mContentBuf.length() - length;
		}
		float textHeight = getTextHeight();
		float height = 0;
		int start = -1;
		int index = end;
		List<int[]> lines = new ArrayList<int[]>();
		while (index > 0) {
			// Works back one paragraph at a time. If the page end falls inside a paragraph, that
			// part is a partial paragraph: its last line gets line spacing and its trailing blanks
			// are kept.
			int paragraphEnd = mContentBuf.charAt(index - 1) == '\n' ? index - 1 : index;
			boolean wholeParagraph = paragraphEnd < index || index == mContentBuf.length() && mReadByteEndOffset >= mFileSize;
			int paragraphStart = paragraphEnd > 0 ? mContentBuf.lastIndexOf("\n", paragraphEnd - 1) + 1 : 0;
			int contentEnd = wholeParagraph ? visibleEnd(paragraphStart, paragraphEnd) : paragraphEnd;
			lines.clear();
			// Lines are broken forward from the paragraph start, since the breaks depend on where
			// the paragraph begins, and are then taken from the last line backward.
			for (int i = paragraphStart; i < contentEnd; i = lines.get(lines.size() - 1)[1]) {
				lines.add(new int[] { i, i + breakLine(i, contentEnd) });
			}
			for (int i = lines.size() - 1; i >= 0; i--) {
				boolean paragraphOver = wholeParagraph && i == lines.size() - 1;
				// The spacing added is the one below the line being added: paragraph spacing if
				// that line ends its paragraph, line spacing otherwise. The first line counts only
				// its own height.
				float total = height == 0 ? textHeight : height + textHeight + (paragraphOver ? mParagraphSpacing : mLineSpacing);
				// Stops at the first line that no longer fits once at least one is taken,
				// returning the start of the last line that fit. Returns -1 when nothing before
				// end has text.
				if (total > mRenderHeight && height > 0) {
					return start;
				}
				height = total;
				start = lines.get(i)[0];
			}
			index = paragraphStart;
		}
		return start;
	}
}
