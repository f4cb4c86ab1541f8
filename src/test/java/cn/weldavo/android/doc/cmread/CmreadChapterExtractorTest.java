/*
 * Runs the carrier chapter flow against a local HTTP server that CarrierSite fills with one book.
 * The saved carrier regulation is pointed at that server's port, so CmreadChapterExtractor's URLs
 * reach it. An OnlineDocument whose chapters have no local text asks its ProcessCallback for a
 * fetch. The test performs that fetch itself with the extractor, then tells the document where to
 * resume. After each test, the saved regulation file is deleted and the rules are reloaded.
 */
package cn.weldavo.android.doc.cmread;

import static cn.weldavo.android.doc.DocumentReading.app;
import static cn.weldavo.android.doc.DocumentReading.open;
import static cn.weldavo.android.doc.DocumentReading.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.Document;
import cn.weldavo.android.doc.OnlineDocument;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.Settings;
import cn.weldavo.android.rule.CmreadRegulation;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.stub.CarrierSite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CmreadChapterExtractorTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}
	private static final int CARRIER_BOOK = 77;
	private HttpServer server;

	/** The carrier site with one book: chapter 1 free, chapter 2 paid; its rules pointed at the site's port. */
	@Before
	public void startSite() throws Exception {
		// Port 0 lets the system pick a free port. The real port is read back when the regulation
		// text is rewritten.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CarrierSite.register(server, new CarrierSite.ChapterSource() {
			@Override
			public String chapterText(String carrierBookId, String chapterId) {
				// Only chapters "1" and "2" of book 77 have text, of the form title line then one
				// paragraph. Any other book or chapter returns null.
				return String.valueOf(CARRIER_BOOK).equals(carrierBookId) && chapterId.matches("[12]")
						? "第" + chapterId + "章 山高\n山高水长，" + chapterId + "号章节的文字。" : null;
			}

			@Override
			public boolean isPaidChapter(String carrierBookId, String chapterId) {
				return chapterId.equals("2");
			}
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every ":8881/" in the regulation text becomes this server's port before the text is
		// saved and reloaded, so the rule URLs hit this server.
		CmreadRegulation.get().saveRegulationFile(CarrierSite.regulation().replace(":8881/", ":" + server.getAddress().getPort() + "/"));
		CmreadRegulation.get().updateRegulation(true);
	}

	@After
	public void stopSite() {
		server.stop(0);
		// Removes the regulation file this test saved, then reloads the rules without it.
		new File(Paths.getDataDirectoryPath() + "cmread_regulation.properties").delete();
		CmreadRegulation.get().updateRegulation(true);
	}

	private Bookcase onlineBook() {
		Bookcase book = new Bookcase("山高水长", "佚名", 5, CARRIER_BOOK, 1);
		book.id = MbookAppDAO.get().addBookcase(book);
		// Both chapters are stored in the database with ids "1" and "2", which gives the document
		// a count of 2 before anything is fetched.
		MbookAppDAO.get().saveBookChapterList(book.id, Arrays.asList(new BookChapter("1", 1, "第1章"), new BookChapter("2", 2, "第2章")));
		return book;
	}

	@Test
	public void readsAFreeChapterFetchedFromTheSiteInTheOnlineDocument() throws Exception {
		Bookcase book = onlineBook();
		final List<Object[]> fetches = new ArrayList<Object[]>();
		Settings.ReadingSetting setting = app().getReadingSetting();
		Document doc = new OnlineDocument(book, new OnlineDocument.ProcessCallback() {
			@Override
			public void fetchChapter(BookChapter chapter, long position, int chapterIndex) {
				fetches.add(new Object[] { chapter, position, chapterIndex });
			}
		}, setting.lineSpacing, setting.paragraphSpacing);
		assertEquals(2, doc.getChapterCount());
		// open() fails because no chapter text is stored yet. Instead it records exactly one fetch
		// request through the callback.
		assertFalse(open(doc));
		assertEquals(1, fetches.size());

		// MbookReaderActivity.loadCmreadChapter, then ReadingBoard.adjustReadingProgress on "success"
		BookChapter chapter = (BookChapter) fetches.get(0)[0];
		CmreadChapterExtractor extractor = CmreadChapterExtractor.get();
		String url = extractor.generateChapterContentUrl(book.outBookNo, chapter.chapterId);
		// The free chapter's page is fetched from the local site and stored for the book. The
		// extractor answers "success".
		assertEquals("success", extractor.extractChapter(url, book.outBookNo, chapter.chapterId, book.id, 0, extractor.isNeedAutoPayment()));
		// Resumes at the position and chapter index that the fetch request carried.
		assertTrue(doc.adjustReadingProgress((Long) fetches.get(0)[1], (Integer) fetches.get(0)[2]));
		// Each paragraph is laid out with two ideographic spaces in front: the title line, then
		// the body line.
		assertEquals(Arrays.asList("\u3000\u3000第1章 山高", "\u3000\u3000山高水长，1号章节的文字。"), page(doc));
		// The first chapter fits on one page, so turning on fails. At that end the document asks
		// for a second fetch, for the next chapter.
		assertFalse(doc.turnNextPage());
		assertEquals(2, fetches.size());
		doc.onStop();
	}
}
