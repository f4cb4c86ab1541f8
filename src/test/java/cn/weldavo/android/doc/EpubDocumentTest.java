/*
 * Builds a two-chapter EPUB in memory, writes it to external storage, puts it on the bookcase and
 * reads it through EpubDocument as the reader does. It checks the title and author taken from the
 * package metadata, and the chapter titles and paths stored from the table of contents. It also
 * checks each chapter's opening lines and page turns within a chapter, into the next chapter and
 * back into the previous one.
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

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubDocumentTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	/**
	 * Each paragraph is its index, the sentence, an nbsp entity, a bold word and an escaped
	 * ampersand, so reading it shows entities decoded and tags dropped, as in 0山路弯弯走到了尽头 重点&结尾.
	 */
	private static String chapter(String title, String sentence, int paragraphs) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title>"
				+ "<style>p { text-indent: 2em; }</style></head><body><h1>" + title + "</h1>");
		for (int i = 0; i < paragraphs; i++) {
			sb.append("<p>").append(i).append(sentence).append("&nbsp;<b>重点</b>&amp;结尾</p>\n");
		}
		return sb.append("</body></html>").toString();
	}

	public static byte[] epub() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The mimetype comes first, and the container points at OEBPS/content.opf, whose spine
		// lists c1 then c2; the second navPoint's src carries a #top fragment.
		String[][] entries = {
				{ "mimetype", "application/epub+zip" },
				{ "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
				{ "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
						+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>山海旧事</dc:title><dc:creator>青木</dc:creator></metadata>"
						+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
						+ "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
						+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>" },
				{ "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\" \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\">"
						+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><docTitle><text>山海旧事</text></docTitle><navMap>"
						+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>第一章 出山</text></navLabel><content src=\"text/c1.xhtml\"/></navPoint>"
						+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>第二章 入海</text></navLabel><content src=\"text/c2.xhtml#top\"/></navPoint>"
						+ "</navMap></ncx>" },
				{ "OEBPS/style.css", "p { margin: 0; }" },
				{ "OEBPS/text/c1.xhtml", chapter("第一章 出山", "山路弯弯走到了尽头", 30) },
				{ "OEBPS/text/c2.xhtml", chapter("第二章 入海", "海风吹来潮水正涨", 30) } };
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			// Entries are written as UTF-8, the encoding named in the XML declarations.
			zip.write(entry[1].getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void readsTheChapterTitlesAndTextOfAnEpubAndTurnsAcrossItsChapters() throws Exception {
		Bookcase book = addToBookcase(writeFile("shanhai.epub", epub()));
		// Name and author come from dc:title and dc:creator, not from the file name shanhai.
		assertEquals("山海旧事", book.bookName);
		assertEquals("青木", book.author);

		Settings.ReadingSetting setting = app().getReadingSetting();
		Document doc = new EpubDocument(book, setting.lineSpacing, setting.paragraphSpacing);
		assertTrue(open(doc));
		awaitChapters(doc);
		List<BookChapter> chapters = MbookAppDAO.get().getBookAllChapterList(book.id);
		assertEquals(2, chapters.size());
		assertEquals("第一章 出山", chapters.get(0).title);
		assertEquals("第二章 入海", chapters.get(1).title);
		// The stored path joins the OPF folder with the href and drops the #top fragment.
		assertEquals("OEBPS/text/c2.xhtml", chapters.get(1).epubFilePath);

		List<String> first = page(doc);
		// The h1 heading becomes the first line, indented by two ideographic spaces.
		assertEquals("\u3000\u3000第一章 出山", first.get(0));
		assertTrue(text(first).contains("0山路弯弯走到了尽头 重点&结尾"));
		assertEquals("第一章 出山", doc.getBookPromptInfo());
		// Thirty paragraphs do not fit on one page 20 characters wide and 480 px high, so chapter
		// one has a next page.
		assertTrue(doc.turnNextPage());
		assertTrue(text(page(doc)).contains("山路弯弯"));

		assertTrue(doc.turnNextChapter());
		List<String> second = page(doc);
		assertEquals("\u3000\u3000第二章 入海", second.get(0));
		assertTrue(text(second).contains("0海风吹来潮水正涨"));
		assertEquals("第二章 入海", doc.getBookPromptInfo());
		assertEquals(1, doc.getReadingChapterIndex());
		// With only two chapters, index 1 is the last one.
		assertFalse(doc.hasNextChapter());

		// back from the first page of chapter two: the last page of chapter one
		assertTrue(doc.turnPreviousPage());
		assertEquals(0, doc.getReadingChapterIndex());
		// The last page of chapter one must end with paragraph 29, the last of its 30.
		assertTrue(text(page(doc)).endsWith("29山路弯弯走到了尽头 重点&结尾"));
		// From the last page of chapter one, a further turn must either fail or leave chapter one.
		assertFalse(doc.turnNextPage() && doc.getReadingChapterIndex() == 0);
		doc.onStop();
	}
}
