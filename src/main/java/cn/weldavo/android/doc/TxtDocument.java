package cn.weldavo.android.doc;

import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.utils.Encoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * 文本书（.txt，及由 .mbk 转换的 .tmbk）：整本书是一个文件，章节是文中的标题行。
 */
public class TxtDocument extends Document {
	/* 章节标题行：第…章/节/回/卷/集/部/篇，楔子、序章等，或 Chapter n */
	private static final Pattern CHAPTER_TITLE = Pattern.compile(
			"第[0-9０-９零〇一二两三四五六七八九十百千万]{1,9}[章节回卷集部篇].*|(楔子|序章|序言|引子|尾声|后记|番外)([\\s\u3000:：].*)?|chapter\\s*[0-9]+\\b.*",
			Pattern.CASE_INSENSITIVE);
	private static final int MAX_TITLE_LENGTH = 40;
	private static final Pattern TITLE_PADDING = Pattern.compile("^[\\s\u3000\uFEFF]+|[\\s\u3000]+$");

	public TxtDocument(Bookcase bookInfo, int lineSpacing, int paragraphSpacing) throws Exception {
		super(bookInfo, lineSpacing, paragraphSpacing);
		mRandBookFile = new RandomAccessFile(mBookInfo.filePath, "r");
		mFileSize = mRandBookFile.length();
		mEncoding = detectEncoding();
	}

	/**
	 * 有 UTF-8 的 BOM，或开头 64K 是合法的 UTF-8 时按 UTF-8，否则按 GBK。
	 */
	private Encoding detectEncoding() throws IOException {
		byte[] head = new byte[(int) Math.min(mFileSize, 65536)];
		mRandBookFile.seek(0);
		mRandBookFile.readFully(head);
		if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			return Encoding.UTF8;
		}
		boolean valid = !Charset.forName(Encoding.UTF8.getName()).newDecoder()
				.decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.length), head.length == mFileSize).isError();
		return valid ? Encoding.UTF8 : Encoding.GBK;
	}

	@Override
	protected void doExtractChapter() throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(mBookInfo.filePath), 65536);
		try {
			ByteArrayOutputStream line = new ByteArrayOutputStream(256);
			long position = 0;
			long lineStart = 0;
			int b;
			while (!stopProcessFlag && (b = in.read()) != -1) {
				position++;
				if (b == '\n') {
					addChapterIfTitle(line, lineStart);
					line.reset();
					lineStart = position;
				} else if (line.size() <= 4 * MAX_TITLE_LENGTH) {
					line.write(b);
				}
			}
			if (!stopProcessFlag) {
				addChapterIfTitle(line, lineStart);
			}
		} finally {
			in.close();
		}
	}

	private void addChapterIfTitle(ByteArrayOutputStream line, long lineStart) throws IOException {
		if (line.size() == 0 || line.size() > 4 * MAX_TITLE_LENGTH) {
			return;
		}
		String title = TITLE_PADDING.matcher(line.toString(mEncoding.getName())).replaceAll("");
		if (title.length() <= MAX_TITLE_LENGTH && CHAPTER_TITLE.matcher(title).matches()) {
			mChapterList.add(new BookChapter(title, lineStart));
		}
	}

	/**
	 * 页首所在的章节：开始位置不在页首之后的最后一章；在第一章之前时为 -1。
	 */
	@Override
	public int getReadingChapterIndex() {
		long position = getPageBeginPosition();
		int index = -1;
		for (int i = 0; i < mChapterList.size() && mChapterList.get(i).beginPosition <= position; i++) {
			index = i;
		}
		return index;
	}
}
