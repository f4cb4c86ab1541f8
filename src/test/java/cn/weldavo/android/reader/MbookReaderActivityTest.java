package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.EpubDocumentTest;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.ReadingBoard;
import cn.weldavo.stub.ReaderServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MbookReaderActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Writes a book file and puts it on the shelf as the import screen does. */
	private static Bookcase shelve(String name, byte[] content, int source) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "books/" + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		MbookAppDAO.get().addBookcase(new Bookcase(file.getPath(), 0, name.substring(0, name.lastIndexOf('.')), "佚名", source));
		return MbookAppDAO.get().getBookcaseByPath(file.getPath());
	}

	/** Opens a shelf book as the bookcase does, and waits for its page on the board. */
	private static ActivityController<MbookReaderActivity> open(Intent intent) throws InterruptedException {
		ActivityController<MbookReaderActivity> controller = Robolectric.buildActivity(MbookReaderActivity.class, intent).setup();
		MbookReaderActivity reader = controller.get();
		UiWait.until("the page", () -> {
			frame(reader);
			return reader.getReadingBoard() != null && reader.getReadingBoard().bookIsReadable();
		});
		return controller;
	}

	private static Intent fromShelf(Bookcase book) {
		return new Intent(RuntimeEnvironment.getApplication(), MbookReaderActivity.class).setAction(String.valueOf(book.id));
	}

	/** Draws the window as the display does. */
	private static void frame(MbookReaderActivity reader) {
		View root = reader.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	private static void tap(MbookReaderActivity reader, float xPart, float yPart) {
		ReadingBoard board = reader.getReadingBoard();
		float x = board.getWidth() * xPart, y = board.getHeight() * yPart;
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		frame(reader);
	}

	/** Two fingers swiped across the board, to the left (forward) or right. */
	private static void twoFingerSwipe(MbookReaderActivity reader, boolean toLeft) {
		ReadingBoard board = reader.getReadingBoard();
		float w = board.getWidth(), y = board.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		float x0 = toLeft ? w * 0.8f : w * 0.2f;
		coords[0].x = coords[1].x = x0;
		coords[0].y = y - 60;
		coords[1].y = y + 60;
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		for (int i = 1; i <= 6; i++) {
			coords[0].x = coords[1].x = x0 + (toLeft ? -1 : 1) * w * 0.1f * i;
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		frame(reader);
	}

	private static String text(MbookReaderActivity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	private static String book() {
		StringBuilder sb = new StringBuilder();
		for (int c = 1; c <= 3; c++) {
			sb.append("第").append(c).append("章 标题").append(c).append("\n");
			for (int i = 0; i < 60; i++) {
				sb.append("\u3000\u3000这是第").append(c).append("章的第").append(i).append("段，文字文字文字文字文字文字文字文字。\n");
			}
		}
		return sb.toString();
	}

	@Test
	public void txtBookPagesWithGuideOnFirstRunChaptersStatusBarAndReopensAtTheSavedPage() throws Exception {
		String content = book();
		Bookcase book = shelve("txt.txt", content.getBytes("GBK"), 0);
		ActivityController<MbookReaderActivity> controller = open(fromShelf(book));
		MbookReaderActivity reader = controller.get();
		ReadingBoard board = reader.getReadingBoard();
		// the first run lays the four-image guide over the first page; taps page through it
		assertTrue(reader.mSetting.currentNeedShowReadingGuide);
		for (int i = 0; i < 4; i++) {
			tap(reader, 0.9f, 0.5f);
		}
		assertFalse(reader.mSetting.currentNeedShowReadingGuide);
		assertEquals("txt", text(reader, R.id.chapterTitle));
		String first = text(reader, R.id.progressInPercentage);
		tap(reader, 0.9f, 0.5f);
		String second = text(reader, R.id.progressInPercentage);
		assertNotEquals(first, second);

		twoFingerSwipe(reader, true);
		board.calculateReadingPosition();
		int chapter2 = content.substring(0, content.indexOf("第2章")).getBytes("GBK").length;
		assertEquals(chapter2, reader.getBookCase().readingBeginPosition);

		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		controller.pause().stop().destroy();
		Bookcase saved = MbookAppDAO.get().getBookcaseById(book.id);
		assertEquals(chapter2, saved.readingBeginPosition);

		MbookReaderActivity again = open(fromShelf(book)).get();
		assertFalse(again.mSetting.currentNeedShowReadingGuide);
		again.getReadingBoard().calculateReadingPosition();
		assertEquals(chapter2, again.getBookCase().readingBeginPosition);
	}

	@Test
	public void epubOpenedFromAFileManagerGoesOnTheShelfAndShowsItsChapterTitles() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "download/shanhai.epub");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(EpubDocumentTest.epub());
		out.close();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), MbookReaderActivity.class);
		MbookReaderActivity reader = open(view).get();
		assertEquals("山海旧事", MbookAppDAO.get().getBookcaseByPath(file.getPath()).bookName);
		for (int i = 0; i < 4; i++) {
			tap(reader, 0.9f, 0.5f); // through the guide
		}
		assertEquals("第一章 出山", text(reader, R.id.chapterTitle));
		twoFingerSwipe(reader, true);
		assertEquals("第二章 入海", text(reader, R.id.chapterTitle));
		tap(reader, 0.1f, 0.5f); // back to the last page of chapter one
		assertEquals("第一章 出山", text(reader, R.id.chapterTitle));
	}

	@Test
	public void mbkBookIsTransformedToTextBehindItsProgressDialogThenRead() throws Exception {
		ByteArrayOutputStream mbk = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(mbk);
		gzip.write(book().getBytes("GBK"));
		gzip.close();
		Bookcase book = shelve("story.mbk", mbk.toByteArray(), 4);
		MbookReaderActivity reader = open(fromShelf(book)).get();
		ProgressDialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && progress == null) {
				progress = (ProgressDialog) dialog; // the first, before the board's
			}
		}
		assertEquals("文件预理完成100% 。", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
		assertFalse(progress.isShowing());
		File tmbk = new File(Paths.getMBKCacheDirectoryPath() + "story_" + book.id + ".tmbk");
		assertEquals(tmbk.getPath(), reader.getBookCase().filePath);
		assertEquals(book().length(), new String(java.nio.file.Files.readAllBytes(tmbk.toPath()), "GBK").length());
		assertEquals("第1章 标题1", reader.getReadingBoard().getCurrentReadingChapter().title);
	}
}
