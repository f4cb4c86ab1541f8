/*
 * Reads an EPUB one chapter at a time. An EpubDocumentReader callback fills mChapterList. Each
 * chapter's processed text is stored as a single-entry zip in the book's cache folder and copied
 * into one shared ".tmp" file, which mRandBookFile reads. renewRandomAccessFile switches chapters,
 * and the navigation and progress methods call it before resetting the byte offsets and calling
 * scrollDownBuffer. A page turn crosses into a neighbouring chapter only when the superclass page
 * turn fails.
 */
package cn.weldavo.android.doc;

import android.util.Log;

import cn.weldavo.android.doc.epub.EpubDocumentReader;
import cn.weldavo.android.doc.epub.entity.EpubBook;
import cn.weldavo.android.doc.epub.util.ResourceUtil;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.utils.Encoding;
import cn.weldavo.android.utils.IOUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class EpubDocument extends Document {
	private File contentTempFile;
	private String bookDirectoryPath;

	public EpubDocument(Bookcase bookInfo, int lineSpacing, int paragraphSpacing) throws Exception {
		super(bookInfo, lineSpacing, paragraphSpacing);
		// Chapter bytes are written with this encoding's name, so cached and temp files hold text
		// in this encoding.
		mEncoding = Encoding.GBK;
		bookDirectoryPath = Paths.getCacheDirectorySubFolderPath(mBookInfo.id);
		// The temp file sits beside the cache folder (its path plus ".tmp"). It is created empty
		// if unreadable so the read-only RandomAccessFile can open it. Its contents are
		// overwritten on every chapter switch.
		contentTempFile = new File(bookDirectoryPath + ".tmp");
		if (!contentTempFile.canRead()) {
			contentTempFile.createNewFile();
		}
		mRandBookFile = new RandomAccessFile(contentTempFile, "r");
	}

	@Override
	protected void doExtractChapter() throws Exception {
		EpubBook epubBookInfo = new EpubBook(mBookInfo.filePath);
		EpubDocumentReader reader = new EpubDocumentReader(epubBookInfo,
				new EpubDocumentReader.ProcessingCallBack() {
					@Override
					public boolean handle(BookChapter epubChapter) {
						mChapterList.add(epubChapter);
						// The reader receives stopProcessFlag after each chapter is added.
						return stopProcessFlag;
					}

					@Override
					public List<BookChapter> getChapterList() {
						return mChapterList;
					}
				});
		reader.readEpubBookChapter();
		epubBookInfo.closeBookZipFile();
	}

	/**
	 * Returns true only when the temp file holds chapter curChapterIndex and the page buffers are
	 * reset. It returns false for an out-of-range index, an empty cached zip, an online chapter or
	 * any exception. When the index equals mReadChapterIndex, only the buffers are reset.
	 */
	private boolean renewRandomAccessFile(long beginPosition, int curChapterIndex) {
		if (mChapterList.size() <= curChapterIndex)
			return false;
		try {
			if (mReadChapterIndex != curChapterIndex) // 只有换新章节时才用建立读取对象
			{
				String fileName = StringUtil.intToLessthanLength(curChapterIndex, 3);
				File chapterFile = new File(bookDirectoryPath + fileName);
				byte[] data;
				// 如果Zip文件存在则直接从其中读取，否则进行解析操作
				if (chapterFile.length() > 100) {
					FileInputStream fins = new FileInputStream(chapterFile);
					ZipInputStream zins = new ZipInputStream(fins);
					ZipEntry ze = zins.getNextEntry();

					if (ze == null) {
						zins.close();
						fins.close();
						return false;
					}

					data = IOUtil.toByteArray(zins);
					mFileSize = data.length;

					// Overwriting the file in place lets the already-open mRandBookFile read the
					// new chapter.
					FileOutputStream fos = new FileOutputStream(contentTempFile);
					fos.write(data);
					fos.close();

					fins.close();
				} else {
					// 在线章节返回false，并进行在线获取
					if (mChapterList.get(curChapterIndex).isOnlineChapter()) {
						// Online chapters are not loaded here; the subclass hook fetches them and
						// the caller sees false.
						handleOnlineChapter(beginPosition, curChapterIndex);
						return false;
					}
					ZipFile bookZipFile = new ZipFile(new File(mBookInfo.filePath));
					String content = ResourceUtil.getResAsString(
							bookZipFile,
							mChapterList.get(curChapterIndex).epubFilePath);

					if (content != null && content.length() > 0) {
						long startTime = System.currentTimeMillis();

						data = EpubBook.processChapterContent(content).getBytes(mEncoding.getName());
						Log.e("EPUB", "process content run time : " + (System.currentTimeMillis() - startTime));
					}
					else {
						// An empty chapter gets two full-width spaces, so the cached and temp
						// files are never empty.
						data = ("　　").getBytes(mEncoding.getName());
					}

					// Saving the processed text as a zip lets later switches to this chapter skip
					// parsing the EPUB.
					FileOutputStream contentOutput = new FileOutputStream(chapterFile);
					ZipOutputStream zops = new ZipOutputStream(contentOutput);
					ZipEntry ze = new ZipEntry(fileName);
					zops.putNextEntry(ze);
					zops.write(data);
					zops.close();
					contentOutput.close();

					FileOutputStream fos = new FileOutputStream(contentTempFile);
					fos.write(data);
					fos.close();

					mFileSize = data.length;
					bookZipFile.close();
				}
				// The index is updated only after the temp file holds the new chapter, so a
				// failure keeps the old index.
				mReadChapterIndex = curChapterIndex;

				System.gc();
			}

			// Clearing these makes the next scrollDownBuffer rebuild pages from the freshly
			// written temp file.
			mByteMetaList.clear();
			mContentBuf.setLength(0);
			mPageCharOffsetInBuffer = 0;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	protected void handleOnlineChapter(long beginPosition, int curChapterIndex) {
	}

	@Override
	public boolean watchingToRead() {
		boolean result = false;

		// A non-empty temp file is taken to hold the saved chapter, so reading resumes without
		// re-extraction; otherwise the chapter is loaded first.
		mFileSize = contentTempFile.length();
		if (mFileSize > 0) {
			mReadByteBeginOffset = mBookInfo.readingBeginPosition;
			mReadByteEndOffset = mBookInfo.readingBeginPosition;
			mReadChapterIndex = mBookInfo.readingChapterIndex;
			scrollDownBuffer();
			result = true;
		} else {
			result = adjustReadingProgress(
					mBookInfo.readingBeginPosition,
					mBookInfo.readingChapterIndex);
		}

		return result;
	}

	@Override
	public boolean turnNextPage() {
		boolean result = false;

		if (super.turnNextPage()) {
			result = true;
		} else if (renewRandomAccessFile(0, mReadChapterIndex + 1)) {
			mReadByteBeginOffset = 0;
			mReadByteEndOffset = 0; // 由于要重构缓存,所以从文件头读取
			scrollDownBuffer();

			result = true;
		}
		return result;
	}

	@Override
	public boolean turnPreviousPage() {
		boolean result = false;

		if (super.turnPreviousPage())
			result = true;
		else if (mReadChapterIndex > 0 && renewRandomAccessFile(0, mReadChapterIndex - 1)) {
			// Going back across a chapter boundary opens the previous chapter at its last page.
			long beginPosition = getBackmostPosition();
			mReadByteBeginOffset = beginPosition;
			mReadByteEndOffset = beginPosition;
			scrollDownBuffer();

			result = true;
		}
		return result;
	}

	@Override
	public boolean turnNextChapter() {
		int chapterIndex = mReadChapterIndex + 1;
		return mChapterList.size() > chapterIndex ? adjustReadingProgress(0, chapterIndex) : false;
	}

	@Override
	public boolean turnPreviousChapter() {
		return mReadChapterIndex > 0 ? adjustReadingProgress(0, mReadChapterIndex - 1) : false;
	}

	@Override
	public String getBookPromptInfo() {
		return mReadChapterIndex != -1 && mChapterList.size() > mReadChapterIndex ? mChapterList.get(mReadChapterIndex).title
				: super.getBookPromptInfo();
	}

	@Override
	public boolean adjustReadingProgress(float percentage) {
		boolean result = false;
		if (mChapterList.size() == 0)
			return result;

		int chapterIndex;
		float percentageOfChapter = 0;
		if (percentage >= 1) {
			chapterIndex = mChapterList.size() - 1;
		} else {
			// Example: with 10 chapters and percentage 0.37, indexOfPercentage is 3.7,
			// chapterIndex is 3 and percentageOfChapter is 0.7. The page then starts near 70% of
			// that chapter's bytes.
			float indexOfPercentage = mChapterList.size() * percentage;
			percentageOfChapter = indexOfPercentage % 1;
			chapterIndex = (int) (indexOfPercentage - percentageOfChapter);
		}

		if (renewRandomAccessFile(0, chapterIndex)) {
			invalidatePrevPagesCache();
			if (percentage >= 1) {
				mReadByteBeginOffset = getBackmostPosition();
			} else {
				// If the chapter is less than two pages' worth (bytes divided by max characters
				// per page), it starts at offset 0.
				if (mFileSize / mMaxCharCountPerPage < 2) {
					mReadByteBeginOffset = 0;
				} else {
					// getSafetyPosition adjusts the raw byte offset before it is used as a page
					// start.
					mReadByteBeginOffset = getSafetyPosition((long) (mFileSize * percentageOfChapter));
				}
			}
			mReadByteEndOffset = mReadByteBeginOffset;
			scrollDownBuffer();
			result = true;
		}
		return result;
	}

	@Override
	public boolean adjustReadingProgress(long beginPosition, int chapterIndex) {
		boolean result = false;
		if (renewRandomAccessFile(beginPosition, chapterIndex)) {
			invalidatePrevPagesCache();
			mReadByteBeginOffset = beginPosition;
			mReadByteEndOffset = mReadByteBeginOffset;
			scrollDownBuffer();
			result = true;
		}

		return result;
	}

	@Override
	public float calculateReadingProgress() {
		float progress = 0;
		if (mChapterList.size() == 0 || mReadChapterIndex < 0) {
			progress = 0;
		} else if ((mReadChapterIndex + 1) != mChapterList.size()
				|| (mReadByteEndOffset != mFileSize || mPageCharOffsetInBuffer
						+ mMaxCharCountPerPage < mContentBuf.length())) {
			// Progress counts chapters up to and including the current one: chapter index 2 of 10
			// gives 30. It reaches 100 only on the last chapter, once the end offset equals the
			// file size and the page reaches the buffer's end.
			progress = 100f * (((mReadChapterIndex + 1) * 1f) / mChapterList.size());
		} else {
			progress = 100f;
		}
		return progress;
	}
}
