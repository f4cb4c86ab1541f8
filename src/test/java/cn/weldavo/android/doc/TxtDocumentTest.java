/*
 * Robolectric tests that page plain-text books through TxtDocument. book() builds a three-chapter
 * text, and each test writes it as GBK or UTF-8 bytes, adds the file to the bookcase with the
 * DocumentReading helpers, and opens a document with the app's line and paragraph spacing. The
 * tests then check the detected chapters, page turns in both directions, progress jumps and
 * reopening against the raw bytes. Each test stops its documents itself, and the @After hook
 * releases the DAO through TestApp.
 */
package cn.weldavo.android.doc;

import static cn.weldavo.android.doc.DocumentReading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TxtDocumentTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	/**
	 * Used twice: to build the text and to check the detected chapter titles and their order.
	 */
	private static final String[] TITLES = { "第一章 开端", "第二章 风起", "第三章 终局" };

	/** Three chapters of paragraphs of many lengths, some with English words, blank lines between some. */
	private static String book(String newline) {
		StringBuilder sb = new StringBuilder();
		for (String title : TITLES) {
			sb.append(title).append(newline).append(newline);
			for (int i = 0; i < 40; i++) {
				sb.append("\u3000\u3000");
				// Paragraph i holds (i * 7) % 45 + 3 pieces. For example, i = 0 gives 3 and i = 7
				// gives 49 % 45 + 3 = 7, so lengths vary between 3 and 47 pieces.
				for (int j = 0; j < (i * 7) % 45 + 3; j++) {
					// Each j with j % 9 == 4 inserts an English phrase instead of one Chinese
					// character, so pages mix single-byte and multi-byte characters in GBK and
					// UTF-8.
					sb.append(j % 9 == 4 ? " reading words " : "书中文字天地人和山水".charAt((i + j) % 10));
				}
				sb.append(newline);
				// A blank line follows paragraphs 0, 5, 10 and so on, so the paging also meets
				// empty paragraphs.
				if (i % 5 == 0) {
					sb.append(newline);
				}
			}
		}
		return sb.toString();
	}

	private Document txtDocument(Bookcase book) throws Exception {
		Settings.ReadingSetting setting = app().getReadingSetting();
		return new TxtDocument(book, setting.lineSpacing, setting.paragraphSpacing);
	}

	@Test
	public void pagesGbkAndUtf8BooksForwardAndBackToTheSameOffsetsWithTheirChapters() throws Exception {
		for (String charset : new String[] { "GBK", "UTF-8" }) {
			// GBK gets CRLF line ends and UTF-8 gets LF, so both widths of line end are covered.
			String text = book(charset.equals("GBK") ? "\r\n" : "\n");
			byte[] bytes = text.getBytes(charset);
			Bookcase book = addToBookcase(writeFile(charset + ".txt", bytes));
			Document doc = txtDocument(book);
			assertTrue(open(doc));
			awaitChapters(doc);

			List<BookChapter> chapters = MbookAppDAO.get().getBookAllChapterList(book.id);
			assertEquals(TITLES.length, chapters.size());
			for (int i = 0; i < TITLES.length; i++) {
				assertEquals(TITLES[i], chapters.get(i).title);
				// The stored begin is a byte offset in the file's charset, not a character index.
				// The expected value is the encoded length of all text before the title.
				assertEquals(text.substring(0, text.indexOf(TITLES[i])).getBytes(charset).length, chapters.get(i).beginPosition);
			}

			List<Long> begins = new ArrayList<Long>();
			StringBuilder read = new StringBuilder();
			do {
				long begin = doc.getPageBeginPosition();
				List<String> lines = page(doc);
				// Decodes at most 200 bytes from the page's byte offset. Only the first laid-out
				// line is compared, so a character cut at the tail of the slice does not matter.
				String fromFile = new String(bytes, (int) begin, Math.min(200, bytes.length - (int) begin), charset);
				assertTrue(charset + " page at " + begin, fromFile.startsWith(lines.get(0)));
				begins.add(begin);
				read.append(text(lines));
			} while (doc.turnNextPage());
			assertTrue(begins.size() > 10);
			// The page texts joined in order must match the whole book as seen through visible(),
			// so paging forward neither drops nor repeats text.
			assertEquals(visible(text), visible(read.toString()));
			assertEquals(100f, doc.calculateReadingProgress(), 0.01f);
			assertEquals(2, doc.getReadingChapterIndex());
			assertFalse(doc.hasNextChapter());

			// Walks back from the second-to-last page. Each backward turn must land on exactly the
			// begin offset recorded going forward.
			for (int i = begins.size() - 2; i >= 0; i--) {
				assertTrue(doc.turnPreviousPage());
				assertEquals(charset + " page " + i, (long) begins.get(i), doc.getPageBeginPosition());
			}
			assertFalse(doc.turnPreviousPage());
			assertFalse(doc.hasPreviousChapter());
			// At the first page, progress must stay below one page's share of 100 plus one.
			assertTrue(doc.calculateReadingProgress() < 100f / begins.size() + 1);

			assertTrue(doc.turnNextChapter());
			assertEquals(TITLES[1], page(doc).get(0));
			assertEquals(chapters.get(1).beginPosition, doc.getPageBeginPosition());
			assertTrue(doc.turnNextChapter());
			assertTrue(doc.turnPreviousChapter());
			assertEquals(1, doc.getReadingChapterIndex());
			assertEquals(TITLES[1], doc.getCurrentReadingChapter().title);

			// reopened at the saved page, with the chapters from the database
			book.readingBeginPosition = begins.get(7);
			// The second document gets the same Bookcase, now carrying begin 7 as its saved
			// reading position.
			Document reopened = txtDocument(book);
			// The chapter count is known before open(), from the chapters the first document
			// stored.
			assertEquals(TITLES.length, reopened.getChapterCount());
			assertTrue(open(reopened));
			assertEquals((long) begins.get(7), reopened.getPageBeginPosition());
			doc.onStop();
			reopened.onStop();
		}
	}

	@Test
	public void jumpsByProgressAndStepsBackWithoutSkippingText() throws Exception {
		String text = book("\n");
		byte[] bytes = text.getBytes("GBK");
		Document doc = txtDocument(addToBookcase(writeFile("jump.txt", bytes)));
		assertTrue(open(doc));

		// Jumps to half of the file. The page must start right after a '\n' byte, that is at a
		// line start, and within 200 bytes of the byte midpoint.
		assertTrue(doc.adjustReadingProgress(0.5f));
		long middle = doc.getPageBeginPosition();
		assertEquals('\n', bytes[(int) middle - 1]);
		assertTrue(Math.abs(middle - bytes.length / 2) < 200);

		assertTrue(doc.adjustReadingProgress(1f));
		String last = visible(text(page(doc)));
		assertFalse(doc.turnNextPage());
		assertEquals(100f, doc.calculateReadingProgress(), 0.01f);
		String all = visible(text);
		assertTrue(all.endsWith(last));

		assertTrue(doc.turnPreviousPage());
		String previous = visible(text(page(doc)));
		// End index of the previous page's text inside the whole visible text. It must reach at
		// least the start of the last page's text, or text would sit unread between the two pages.
		int previousEnd = all.lastIndexOf(previous) + previous.length();
		assertTrue(all.lastIndexOf(previous) >= 0);
		assertTrue("text skipped between the pages", previousEnd >= all.length() - last.length());
		assertTrue(previousEnd < all.length());
		doc.onStop();
	}
}
