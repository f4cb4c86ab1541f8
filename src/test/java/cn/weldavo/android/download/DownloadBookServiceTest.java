package cn.weldavo.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.stub.ReaderServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadBookServiceTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	@Test
	public void storeBookDownloadsOntoTheShelf() throws Exception {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MbookReaderApplication app = (MbookReaderApplication) RuntimeEnvironment.getApplication();
		BookInfo book = NetService.get().getBookInfo(new HttpGet(), 1001);

		// as the download button of the search results does
		app.getDownloadBookService().downloadBook(2, book);
		// the completion toast is sent once the book is unpacked and on the shelf
		String done = book.getName() + " 下载完成。";
		for (int i = 0; i < 600 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		Bookcase onShelf = MbookAppDAO.get().getBookcaseByBookNo(book.getNo());
		assertEquals(book.getName(), onShelf.bookName);
		// the gzipped file is unpacked into the book's text
		String text = new String(Files.readAllBytes(new File(onShelf.filePath).toPath()), "GBK");
		assertTrue(text.startsWith(book.getName()));
		assertTrue(text.contains("第六章 归航"));
	}
}
