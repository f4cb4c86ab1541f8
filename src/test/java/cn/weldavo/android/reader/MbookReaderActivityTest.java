/*
 * Robolectric tests that run MbookReaderActivity end to end on local books. Each test writes and
 * shelves a book through DocumentReading, or places a file where a file manager would find it,
 * then opens the reader by intent. It drives the reader with synthetic taps, two-finger swipes,
 * key events and menu clicks, drawing the decor view into a shared static bitmap between inputs so
 * the board measures and paginates. Results are read back from the Bookcase's readingBeginPosition
 * after calculateReadingPosition, from status views, dialogs and toasts, and from MbookAppDAO.
 */
package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.DocumentReading;
import cn.weldavo.android.doc.EpubDocumentTest;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.ReadingStatistics;
import cn.weldavo.android.view.dialog.AlertDialog;
import cn.weldavo.android.view.dialog.AppEncryptDialog;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.ReadingBoard;
import cn.weldavo.stub.ReaderServer;

import java.io.File;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs each test in-process with a simulated main looper, dialogs and toasts; the
 * static screen bitmap stays between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MbookReaderActivityTest {

	@After
	public void releaseDao() {
		// Runs after every test, passing or failing, as JUnit's @After does.
		TestApp.releaseDao();
	}

	@Before
	public void setUp() {
		// Started before any activity is built, and external storage reports as mounted for the
		// whole test.
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Writes a book file and puts it on the shelf as the import screen does. */
	private static Bookcase shelve(String name, byte[] content) throws Exception {
		// Returns the shelf entry whose id fromShelf puts into the reader's intent.
		return DocumentReading.addToBookcase(DocumentReading.writeFile(name, content));
	}

	/** Opens a shelf book as the bookcase does, and waits for its page on the board. */
	private static ActivityController<MbookReaderActivity> open(Intent intent) throws InterruptedException {
		// setup runs create, start and resume; the page is not ready yet, so the wait below is
		// needed before any tap or swipe.
		ActivityController<MbookReaderActivity> controller = Robolectric.buildActivity(MbookReaderActivity.class, intent).setup();
		MbookReaderActivity reader = controller.get();
		// Each poll draws a frame first so the board is laid out and paginated before the check;
		// both checks matter because the board stays null until the book has loaded, as the
		// app-lock test shows.
		UiWait.until("the page", () -> {
			frame(reader);
			return reader.getReadingBoard() != null && reader.getReadingBoard().bookIsReadable();
		});
		return controller;
	}

	private static Intent fromShelf(Bookcase book) {
		// The shelf id travels as the intent's action string, not as an extra; the details screen
		// in the online tests builds the same shape.
		return new Intent(RuntimeEnvironment.getApplication(), MbookReaderActivity.class).setAction(String.valueOf(book.id));
	}

	/**
	 * Shared by every frame and test; recreated only when the decor view's size changes, as after
	 * the switch to landscape.
	 */
	private static Bitmap screen;

	/** Draws the window as the display does. */
	private static void frame(MbookReaderActivity reader) {
		View root = reader.getWindow().getDecorView();
		// Sets the attach info's drawing time to the current uptime through reflection, so
		// anything timed during this draw sees the clock as the looper has advanced it.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
			// Math.max(1, ...) because Bitmap.createBitmap rejects a zero width or height, which
			// the decor view has before its first layout.
			screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		}
		root.draw(new Canvas(screen));
	}

	/** Frames for 400 ms, so that the menu's fades end. */
	private static void settle(MbookReaderActivity reader) {
		// Twenty steps of 20 ms of looper time, each followed by a drawn frame.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			frame(reader);
		}
	}

	private static void tap(MbookReaderActivity reader, float xPart, float yPart) {
		ReadingBoard board = reader.getReadingBoard();
		// xPart and yPart are fractions of the board's size: (0.9, 0.5) near the right edge turns
		// to the next page, (0.1, 0.5) to the previous, and (0.5, 0.5) is the centre the
		// auto-scroll tests tap to stop scrolling.
		float x = board.getWidth() * xPart, y = board.getHeight() * yPart;
		long t = SystemClock.uptimeMillis();
		// Down and up share one down time, the up 40 ms later, and both go through the activity's
		// dispatch rather than straight to the board.
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		frame(reader);
	}

	/** Two fingers side by side swiped across the board by (dx, dy) parts of its size. */
	private static void twoFingerSwipe(MbookReaderActivity reader, float dx, float dy) {
		ReadingBoard board = reader.getReadingBoard();
		float w = board.getWidth(), h = board.getHeight();
		long t = SystemClock.uptimeMillis();
		// Both pointer ids default to 0; the second finger gets id 1 so the two are distinct
		// pointers.
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i <= 6; i++) {
			// At step i the pair's centre is at 0.5 + d·(i/6 − 0.5) of the board: dx = −0.6 moves
			// it from 0.8 of the width at i = 0 to 0.2 at i = 6, a leftward swipe, and dy = −0.6
			// likewise moves it upward; the fingers sit 60 px either side of the centre.
			coords[0].x = w * (0.5f + dx * (i / 6f - 0.5f)) - 60;
			coords[1].x = coords[0].x + 120;
			coords[0].y = coords[1].y = h * (0.5f + dy * (i / 6f - 0.5f));
			// The first step puts the first finger down, then the second with a POINTER_DOWN
			// carrying pointer index 1 shifted into the action; later steps are two-pointer moves
			// 20 ms apart.
			if (i == 0) {
				reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
				reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
						| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			} else {
				reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			}
		}
		// The second finger lifts first; the final ACTION_UP carries only the first pointer's
		// entry at the last step's position.
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		frame(reader);
	}

	private static String text(MbookReaderActivity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/**
	 * Three chapters, each a title line and then 60 paragraphs led by two ideographic spaces;
	 * tests encode it as GBK and derive expected positions from this same string, so any change
	 * here moves every expected offset.
	 */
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
		Bookcase book = shelve("txt.txt", content.getBytes("GBK"));
		ActivityController<MbookReaderActivity> controller = open(fromShelf(book));
		MbookReaderActivity reader = controller.get();
		ReadingBoard board = reader.getReadingBoard();
		// the first run lays the four-image guide over the first page; taps page through it
		assertTrue(reader.mSetting.currentNeedShowReadingGuide);
		// Four right-edge taps go through the first run's guide; the flag clears only after them.
		for (int i = 0; i < 4; i++) {
			tap(reader, 0.9f, 0.5f);
		}
		assertFalse(reader.mSetting.currentNeedShowReadingGuide);
		assertEquals("txt", text(reader, R.id.chapterTitle));
		// The status bar's clock shows two-digit hours and minutes.
		assertTrue(text(reader, R.id.currentTime).matches("\\d\\d:\\d\\d"));
		String first = text(reader, R.id.progressInPercentage);
		tap(reader, 0.9f, 0.5f);
		String second = text(reader, R.id.progressInPercentage);
		assertNotEquals(first, second);

		// A leftward two-finger swipe jumps to the start of the next chapter, not the next page.
		twoFingerSwipe(reader, -0.6f, 0);
		board.calculateReadingPosition();
		// Positions are GBK byte offsets: the chapter 1 title line is 12 bytes (four two-byte
		// characters plus '1', space, '1', newline), paragraphs 0–9 are 57 bytes and 10–59 are 58,
		// so chapter 2 starts at 12 + 570 + 2900 = 3482.
		int chapter2 = content.substring(0, content.indexOf("第2章")).getBytes("GBK").length;
		assertEquals(chapter2, reader.getBookCase().readingBeginPosition);

		// Back with no menu open finishes the reader; the lifecycle is then run down by hand so
		// the stored position can be read from the DAO.
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		controller.pause().stop().destroy();
		Bookcase saved = MbookAppDAO.get().getBookcaseById(book.id);
		assertEquals(chapter2, saved.readingBeginPosition);

		MbookReaderActivity again = open(fromShelf(book)).get();
		// A second open of the same shelf entry skips the guide and starts at the saved chapter
		// offset.
		assertFalse(again.mSetting.currentNeedShowReadingGuide);
		again.getReadingBoard().calculateReadingPosition();
		assertEquals(chapter2, again.getBookCase().readingBeginPosition);
	}

	@Test
	public void epubOpenedFromAFileManagerGoesOnTheShelfAndShowsItsChapterTitles() throws Exception {
		// The VIEW intent below carries only this file's URI, not a shelf id.
		File file = new File(Environment.getExternalStorageDirectory(), "download/shanhai.epub");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(EpubDocumentTest.epub());
		out.close();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), MbookReaderActivity.class);
		MbookReaderActivity reader = open(view).get();
		// Opening by URI puts the file on the shelf under its path, named with the title read from
		// the epub.
		assertEquals("山海旧事", MbookAppDAO.get().getBookcaseByPath(file.getPath()).bookName);
		for (int i = 0; i < 4; i++) {
			tap(reader, 0.9f, 0.5f); // through the guide
		}
		assertEquals("第一章 出山", text(reader, R.id.chapterTitle));
		twoFingerSwipe(reader, -0.6f, 0);
		assertEquals("第二章 入海", text(reader, R.id.chapterTitle));
		// A left-edge tap on chapter two's first page crosses back over the chapter boundary.
		tap(reader, 0.1f, 0.5f); // back to the last page of chapter one
		assertEquals("第一章 出山", text(reader, R.id.chapterTitle));
	}

	@Test
	public void mbkBookIsTransformedToTextBehindItsProgressDialogThenRead() throws Exception {
		// The .mbk book is book()'s GBK text compressed with gzip.
		ByteArrayOutputStream mbk = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(mbk);
		gzip.write(book().getBytes("GBK"));
		gzip.close();
		Bookcase book = shelve("story.mbk", mbk.toByteArray());
		MbookReaderActivity reader = open(fromShelf(book)).get();
		ProgressDialog progress = null;
		// ShadowDialog lists every dialog shown during the test, in the order shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && progress == null) {
				progress = (ProgressDialog) dialog; // the first, before the board's
			}
		}
		// The transform's dialog ends on its completed message and is already dismissed once the
		// page is readable.
		assertEquals("文件预理完成100% 。", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
		assertFalse(progress.isShowing());
		// The transformed text is written to the MBK cache directory as <name>_<shelf id>.tmbk,
		// and the shelf entry's filePath is switched to it.
		File tmbk = new File(Paths.getMBKCacheDirectoryPath() + "story_" + book.id + ".tmbk");
		assertEquals(tmbk.getPath(), reader.getBookCase().filePath);
		// Decoded as GBK the cached file has as many characters as book(), and the first chapter
		// title is the book's first line without its newline.
		assertEquals(book().length(), new String(java.nio.file.Files.readAllBytes(tmbk.toPath()), "GBK").length());
		assertEquals("第1章 标题1", reader.getReadingBoard().getCurrentReadingChapter().title);
	}

	/** The app used before, the reader too: no seeding, guide or welcome. */
	private static void usedBefore() {
		// Marks the app as already started and turns the reader's own guide off as well.
		TestApp.notFirstStart().edit().putBoolean("showReadingGuide", false).commit();
	}

	/** Opens the reading menu with the Menu key when it is closed, and taps one of its buttons. */
	private static void menu(MbookReaderActivity reader, int button) throws InterruptedException {
		// The Menu key toggles the menu (the menu test closes it with the same key), so it is
		// pressed only while the menu is hidden.
		if (!reader.getMainMenu().isVisible()) {
			reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		// Waits for the menu's layout so the button has a size before it is clicked and the popup
		// drawn.
		UiWait.until("the menu laid out", () -> reader.findViewById(button).getWidth() > 0);
		reader.findViewById(button).performClick();
		UiWait.until("the popup laid out", () -> true);
		frame(reader);
	}

	private static void touch(View view, int action, float x, float y, long time) {
		long t = SystemClock.uptimeMillis();
		// Down time is now and the event time is now plus time; x and y are in the view's own
		// coordinates since the view gets the event directly.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, x, y, 0));
	}

	@Test
	public void readingMenuChangesTextSizeColoursNightModeBrightnessProgressAutoScrollAndOrientation() throws Exception {
		usedBefore();
		Bookcase book = shelve("menu.txt", book().getBytes("GBK"));
		ActivityController<MbookReaderActivity> controller = open(fromShelf(book));
		MbookReaderActivity reader = controller.get();
		ReadingBoard board = reader.getReadingBoard();
		cn.weldavo.android.pojo.Settings.ReadingSetting setting = reader.mSetting;

		menu(reader, R.id.mainMenuBtnSetting);
		// Text size grows by exactly one step per click.
		int size = setting.textSize;
		reader.findViewById(R.id.subMenuBtnIncreaseTextSize).performClick();
		assertEquals(size + 1, setting.textSize);
		reader.findViewById(R.id.toggleBtnNightMode).performClick();
		assertTrue(setting.isNightMode);
		// a colour scheme chosen in the grid leaves night mode
		View schemes = reader.findViewById(R.id.subMenuColorSchemeMenu);
		// A tap at the horizontal middle of the colour grid picks scheme index 2.
		touch(schemes, MotionEvent.ACTION_DOWN, schemes.getWidth() * 0.5f, schemes.getHeight() / 2f, 0);
		touch(schemes, MotionEvent.ACTION_UP, schemes.getWidth() * 0.5f, schemes.getHeight() / 2f, 40);
		assertEquals(2, setting.colorSchemeIndex);
		assertFalse(setting.isNightMode);
		assertFalse(((ToggleButton) reader.findViewById(R.id.toggleBtnNightMode)).isChecked());
		// brightness locked to the system's
		Settings.System.putInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		// Locked, the window follows the system brightness scaled from 0–255: 51 / 255 = 0.2;
		// unlocked, it goes back to the reader's own setting.
		reader.findViewById(R.id.toggleBtnLockBrightness).performClick();
		assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		reader.findViewById(R.id.toggleBtnLockBrightness).performClick();
		assertEquals(setting.brightness, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		// Back closes the popup, then the menu, one at a time
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back closes only the popup and keeps the menu; the second closes the menu
		// without finishing the reader.
		assertTrue(reader.getMainMenu().isVisible());
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(reader.getMainMenu().isVisible());
		assertFalse(reader.isFinishing());
		settle(reader);
		// two fingers swiped up: the next colour scheme
		twoFingerSwipe(reader, 0, -0.6f);
		// The upward swipe (0.8 to 0.2 of the height) steps from scheme 2 to 3.
		assertEquals(3, setting.colorSchemeIndex);
		// unlocked, a swipe up brightens the page
		float brightness = setting.brightness;
		// One finger drags from y = 400 up to 100 in five 60 px moves 30 ms apart; the raised
		// brightness reaches the window at once.
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 400, 0));
		for (int i = 1; i <= 5; i++) {
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, 160, 400 - 60 * i, 0));
		}
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, 100, 0));
		assertTrue(setting.brightness > brightness);
		assertEquals(setting.brightness, reader.getWindow().getAttributes().screenBrightness, 0.001f);

		// the progress bar dragged to the middle of the book
		menu(reader, R.id.mainMenuBtnProgress);
		// Down, a 30 px move and up back at the bar's middle put the book near half way, checked
		// as between 48 and 58 percent.
		View bar = reader.findViewById(R.id.subMenuProgressSeekbar);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f + 30, bar.getHeight() / 2f, 20);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, 40);
		frame(reader);
		float percent = Float.parseFloat(text(reader, R.id.progressInPercentage).replace("%", ""));
		assertTrue(percent + "%", percent > 48 && percent < 58);
		// The Menu key closes the menu again before the next one is opened.
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));

		// auto-scroll brings in the next page from the top, then the one after it; a tap stops it on the last whole page
		menu(reader, R.id.mainMenuBtnScreenOrientationAutoScroll);
		// Starting auto-scroll also hides the menu.
		reader.findViewById(R.id.subMenuBtnAutoScroll).performClick();
		assertTrue(board.isAutoScrolling());
		assertFalse(reader.getMainMenu().isVisible());
		settle(reader);
		board.calculateReadingPosition();
		// scrolledIn is the position once auto-scroll has started; the loop advances the looper in
		// autoScrollSpeed steps, at most 400 of them, until the position moves past it.
		long scrolledIn = reader.getBookCase().readingBeginPosition;
		for (int i = 0; i < 400 && reader.getBookCase().readingBeginPosition == scrolledIn; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(setting.autoScrollSpeed));
			frame(reader);
			board.calculateReadingPosition();
		}
		assertTrue(reader.getBookCase().readingBeginPosition > scrolledIn);
		// A centre tap stops scrolling and the board falls back to the last whole page, which
		// starts at scrolledIn.
		tap(reader, 0.5f, 0.5f);
		assertFalse(board.isAutoScrolling());
		settle(reader);
		board.calculateReadingPosition();
		assertEquals(scrolledIn, reader.getBookCase().readingBeginPosition);

		// landscape: the page keeps its start in the wider board
		menu(reader, R.id.mainMenuBtnScreenOrientationAutoScroll);
		// The button requests landscape; the qualifier change and configurationChange below make
		// the configuration follow.
		reader.findViewById(R.id.subMenuBtnScreenOrientation).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		settle(reader);
		assertTrue(board.getWidth() > board.getHeight());
		board.calculateReadingPosition();
		assertEquals(scrolledIn, reader.getBookCase().readingBeginPosition);
	}

	@Test
	public void autoScrollStartedOnTheStartupPageStopsBackOnIt() throws Exception {
		usedBefore();
		MbookReaderActivity reader = open(fromShelf(shelve("startup.txt", book().getBytes("GBK")))).get();
		tap(reader, 0.1f, 0.5f); // back from the first page: the book's startup page
		menu(reader, R.id.mainMenuBtnScreenOrientationAutoScroll);
		reader.findViewById(R.id.subMenuBtnAutoScroll).performClick();
		settle(reader);
		// The centre tap stops auto-scroll started from the startup page.
		tap(reader, 0.5f, 0.5f);
		settle(reader);
		// the startup page again, so the next page is the book's first
		tap(reader, 0.9f, 0.5f);
		reader.getReadingBoard().calculateReadingPosition();
		// Position 0 is the file's first byte, so the page after the startup page begins the book.
		assertEquals(0, reader.getBookCase().readingBeginPosition);
	}

	@Test
	public void bookmarkAndChapterListJumpThenExitFromTheMenuReopensTheBookFromHome() throws Exception {
		usedBefore();
		String content = book();
		Bookcase book = shelve("marks.txt", content.getBytes("GBK"));
		ActivityController<MbookReaderActivity> controller = open(fromShelf(book));
		MbookReaderActivity reader = controller.get();
		tap(reader, 0.9f, 0.5f);
		reader.getReadingBoard().calculateReadingPosition();
		// marked is the start of the second page, kept for the bookmark and the later reopen.
		long marked = reader.getBookCase().readingBeginPosition;
		menu(reader, R.id.mainMenuBtnCatalog);
		// The prompt's summary starts with the text of a chapter 1 paragraph on the marked page.
		reader.findViewById(R.id.subMenuBtnAddBookmark).performClick();
		String summary = text(reader, R.id.bookmarkPrompt);
		assertTrue(summary, summary.startsWith("这是第1章的第"));
		assertEquals(1, MbookAppDAO.get().getBookmarkList(book.id).size());

		// the chapter list: the third chapter
		reader.findViewById(R.id.subMenuBtnCatalog).performClick();
		// The chapter list opens as the latest dialog, one entry per title line.
		Dialog list = ShadowDialog.getLatestDialog();
		ListView chapters = (ListView) list.findViewById(R.id.chapterListView);
		assertEquals(3, chapters.getAdapter().getCount());
		// Item 2 is the third chapter; the click closes the list and jumps there.
		chapters.performItemClick(chapters.getAdapter().getView(2, null, chapters), 2, 2);
		assertFalse(list.isShowing());
		frame(reader);
		reader.getReadingBoard().calculateReadingPosition();
		// Chapter 2's title and paragraphs have the same GBK lengths as chapter 1's, so chapter 3
		// starts at 2 × 3482 = 6964.
		assertEquals(content.substring(0, content.indexOf("第3章")).getBytes("GBK").length, reader.getBookCase().readingBeginPosition);
		// and back to the bookmark
		menu(reader, R.id.mainMenuBtnCatalog);
		reader.findViewById(R.id.subMenuBtnCatalog).performClick();
		list = ShadowDialog.getLatestDialog();
		// bookmarkTextMenu switches the same dialog to its bookmark list.
		list.findViewById(R.id.bookmarkTextMenu).performClick();
		ListView marks = (ListView) list.findViewById(R.id.bookmarkListView);
		View row = marks.getAdapter().getView(0, null, marks);
		assertEquals(summary, ((TextView) row.findViewById(R.id.bookmarkTitle)).getText().toString());
		marks.performItemClick(row, 0, 0);
		frame(reader);
		reader.getReadingBoard().calculateReadingPosition();
		assertEquals(marked, reader.getBookCase().readingBeginPosition);
		// a long press deletes a bookmark
		menu(reader, R.id.mainMenuBtnCatalog);
		reader.findViewById(R.id.subMenuBtnCatalog).performClick();
		list = ShadowDialog.getLatestDialog();
		list.findViewById(R.id.bookmarkTextMenu).performClick();
		marks = (ListView) list.findViewById(R.id.bookmarkListView);
		// The long-click listener is called directly; it asks for confirmation in a new dialog
		// whose positive button is found by tag.
		marks.getOnItemLongClickListener().onItemLongClick(marks, marks.getAdapter().getView(0, null, marks), 0, 0);
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		assertEquals(0, MbookAppDAO.get().getBookmarkList(book.id).size());
		// Cancels the list still open after the deletion.
		list.cancel();

		// exit from the menu; the next start of the app opens the book at that page
		menu(reader, R.id.mainMenuBtnQuit);
		reader.findViewById(R.id.subMenuBtnExit).performClick();
		assertTrue(reader.isFinishing());
		controller.pause().stop().destroy();
		// Built after the reader exited from its menu, the home screen finishes at once and starts
		// the reader on the last book.
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		assertTrue(home.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MbookReaderActivity.class.getName(), next.getComponent().getClassName());
		MbookReaderActivity again = open(next).get();
		again.getReadingBoard().calculateReadingPosition();
		assertEquals(marked, again.getBookCase().readingBeginPosition);
		// Back leaves for the shelf, and the next start shows it
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back, unlike the menu's exit, starts the home screen and sets the stored book id to 0,
		// so the next start shows the shelf.
		assertEquals(HomeScreenActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, again.mApp.getIntSetting("directlyReaderBookId"));
	}

	@Test
	public void pagesReadAndABookReadThroughAreRecordedForTheAchievementsWhenTheReaderPauses() throws Exception {
		usedBefore();
		Bookcase book = shelve("stat.txt", book().getBytes("GBK"));
		ActivityController<MbookReaderActivity> controller = open(fromShelf(book));
		MbookReaderActivity reader = controller.get();
		int words = 0;
		for (int i = 0; i < 3; i++) {
			Thread.sleep(5); // time read
			tap(reader, 0.9f, 0.5f);
			// Adds the character count of the page shown after each turn, three pages in all, for
			// the word total below.
			words += reader.doc.getCharCountOfCurPage();
		}
		menu(reader, R.id.mainMenuBtnProgress);
		View bar = reader.findViewById(R.id.subMenuProgressSeekbar);
		// Down, move and up all at the bar's right end jump to 100.00%; the jump does not count as
		// a page read, so pageAmount stays 3.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f, 0);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, bar.getHeight() / 2f, 20);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f, 40);
		frame(reader);
		assertEquals("100.00%", text(reader, R.id.progressInPercentage));
		// The statistics below are read after the pause.
		controller.pause();

		ReadingStatistics.StatisticResult stat = MbookAppDAO.get().getLocalReadingStatisticResult(reader.mApp);
		// Three turned pages, their summed characters, one book read through, and some time spread
		// over the hour buckets.
		assertEquals(3, stat.pageAmount);
		assertEquals(words, stat.wordAmount);
		assertEquals(1, stat.alreadyReadBookAmount);
		int millis = 0;
		for (int hour : stat.hourDistributionTimeLines) {
			millis += hour;
		}
		assertTrue(millis > 0);
		assertEquals(Bookcase.READ_STATE_GOT, MbookAppDAO.get().getBookcaseById(book.id).readState);
	}

	@Test
	public void aShortcutToABookAsksTheAppLockPasswordBeforeTheBookOpens() throws Exception {
		usedBefore();
		// The app-lock password goes into the app's preferences before the reader starts.
		TestApp.notFirstStart().edit().putString("appsEncryptPasswd", "4321").commit();
		Bookcase book = shelve("locked.txt", book().getBytes("GBK"));
		// FROM_SHORTCUT makes the start ask for the password before the book loads.
		Intent shortcut = fromShelf(book).putExtra("FROM_SHORTCUT", true);
		MbookReaderActivity reader = Robolectric.buildActivity(MbookReaderActivity.class, shortcut).setup().get();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof AppEncryptDialog);
		((EditText) ask.findViewById(R.id.edtxtEncryptAppsPasswd)).setText("1234");
		// A wrong password shows a toast and keeps the dialog; after a wait the board is still not
		// created.
		ask.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
		UiWait.until("a while", () -> true);
		assertNull(reader.getReadingBoard());
		((EditText) ask.findViewById(R.id.edtxtEncryptAppsPasswd)).setText("4321");
		// The right password lets loading go on.
		ask.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		UiWait.until("the page", () -> {
			frame(reader);
			return reader.getReadingBoard() != null && reader.getReadingBoard().bookIsReadable();
		});
		// The status title is the file name without its extension, as "txt.txt" showed "txt".
		assertEquals("locked", text(reader, R.id.chapterTitle));
	}

	@Test
	public void aShelfBookWhoseFileIsGoneSaysSoAndLeaves() throws Exception {
		usedBefore();
		Bookcase book = shelve("gone.txt", book().getBytes("GBK"));
		// The shelf entry stays while its file is removed.
		new File(book.filePath).delete();
		MbookReaderActivity reader = Robolectric.buildActivity(MbookReaderActivity.class, fromShelf(book)).setup().get();
		UiWait.until("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The message is a fixed prefix plus the entry's file path; the positive button finishes
		// the reader.
		assertEquals("书籍文件不存在：" + book.filePath, ((TextView) dialog.findViewWithTag("message")).getText().toString());
		dialog.findViewWithTag("btnPositive").performClick();
		assertTrue(reader.isFinishing());
	}
}
