package cn.weldavo.android.doc;

import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.os.Environment;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.MbookReaderApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: opens documents as the reader does and reads their pages as ReadingBoard draws them. */
public class DocumentReading {
	/** Render size; Robolectric's paint measures each character 1 px wide, so a line holds 20 characters. */
	public static final int WIDTH = 20;
	public static final int HEIGHT = 480;

	public static MbookReaderApplication app() {
		return (MbookReaderApplication) RuntimeEnvironment.getApplication();
	}

	public static File writeFile(String name, byte[] content) throws Exception {
		// Without this the app sees no mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	/** Puts a file on the bookcase as MbookReaderBaseActivity.init(path) does. */
	public static Bookcase addToBookcase(File file) {
		String name = file.getName();
		// ".mbk" anywhere in the name, not only at the end, gives source 4.
		int source = name.toLowerCase().indexOf(".mbk") > -1 ? 4 : 0;
		// The name must contain a dot: lastIndexOf gives -1 otherwise and substring throws.
		MbookAppDAO.get().addBookcase(new Bookcase(file.getPath(), 0, name.substring(0, name.lastIndexOf(".")), "佚名", source));
		return MbookAppDAO.get().getBookcaseByPath(file.getPath());
	}

	/**
	 * initDocument and the wait of ReadingBoard.setDocument: true when the saved page is open, false when it gives up
	 * (after 30 s without chapters rather than the board's 4 s, for a busy test machine).
	 */
	public static boolean open(Document doc) throws InterruptedException {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(app().getReadingSetting().textSize);
		doc.initDocument(WIDTH, HEIGHT, paint);
		int warnings = 0;
		while (!doc.watchingToRead()) {
			// Gives up at once when the document stops waiting. The counter only rises on polls
			// that find no chapters, so 300 × 100 ms = 30 s of that. Once chapters exist it waits
			// without limit.
			if (!doc.isAlwayWaitProcess() || doc.getChapterCount() == 0 && ++warnings == 300) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/** Waits until the background chapter extraction has ended. */
	public static void awaitChapters(Document doc) throws InterruptedException {
		// At most 200 × 50 ms = 10 s. It returns silently if extraction is still running.
		for (int i = 0; i < 200 && doc.isAlwayWaitProcess(); i++) {
			Thread.sleep(50);
		}
	}

	/** The lines of the current page as ReadingBoard.drawCurrentPageContent gets them; checks they fit the height. */
	public static List<String> page(Document doc) {
		List<String> lines = new ArrayList<String>();
		doc.prepareGetLines();
		float textHeight = doc.getTextHeight();
		float top = 0;
		float bottom = 0;
		StringBuilder sb = new StringBuilder();
		byte flags;
		// A return of 0 means the page has no more lines.
		while ((flags = doc.getNextLine(sb)) != 0) {
			lines.add(sb.toString());
			sb.setLength(0);
			bottom = top + textHeight;
			// With bit 4 set the gap after the line is paragraph spacing, otherwise line spacing.
			// Example: text height 10 and line spacing 4 put lines at 0, 14, 28. The last line's
			// bottom is then 38.
			top += textHeight + ((flags & 4) > 0 ? app().getReadingSetting().paragraphSpacing : app().getReadingSetting().lineSpacing);
		}
		// Done after all lines are read, as the board does after drawing.
		doc.calculatePagePosition();
		assertTrue("page taller than the board", bottom <= HEIGHT);
		return lines;
	}

	public static String text(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line);
		}
		return sb.toString();
	}

	/** The text without any white space, to compare what was read with what was written. */
	public static String visible(String text) {
		// Java's \s does not match U+3000 or U+FEFF, so they are listed.
		return text.replaceAll("[\\s\u3000\uFEFF]", "");
	}
}
