/*
 * Robolectric tests of the home screen's bookshelf, run against HomeScreenActivity. setUp writes
 * three UTF-8 text files to external storage and adds a Bookcase row for each through the shared
 * MbookAppDAO. The tests then act only through views: `setting` picks an order or style from the
 * settings panel, `longPress` opens a book's menu, and `confirm` accepts a dialog. Results are
 * read back from adapters, the stored preferences, started intents, broadcasts, the DAO and the
 * files on disk, and TestApp.releaseDao runs after every test.
 */
package cn.weldavo.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.BookcaseSortSpinnerAdapter;
import cn.weldavo.android.adapters.BookshelfBaseAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.BookSort;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.OnlineSearchActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.reader.UiWait;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.stub.ReaderServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookcaseViewTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	/**
	 * Returned by TestApp.notFirstStart; the tests read bookshelfSequenceMode and
	 * bookshelfStyleMode from it to check that a panel choice was stored, not only shown.
	 */
	private SharedPreferences prefs;

	/** A start that is not the first, with three books on the shelf. */
	@Before
	public void setUp() throws Exception {
		ReaderServer.start();
		// Set before any file is written or any activity is built, so the storage state is mounted
		// from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = TestApp.notFirstStart();
		// The i-th pair gets book number 1001 + i, so 白鹿原 is 1002 and 三体 is 1003. The tests look
		// books up by these numbers, and the cover file is named after 1002.
		String[][] books = { { "射雕英雄传", "金庸" }, { "白鹿原", "陈忠实" }, { "三体", "刘慈欣" } };
		for (int i = 0; i < books.length; i++) {
			File file = new File(Environment.getExternalStorageDirectory(), books[i][0] + ".txt");
			Files.write(file.toPath(), (books[i][0] + "\n第一章").getBytes(StandardCharsets.UTF_8));
			MbookAppDAO.get().addBookcase(new Bookcase(file.getPath(), 1001 + i, books[i][0], books[i][1], 0));
		}
	}

	/**
	 * Keeps list order, so a DAO result can be compared directly with Arrays.asList.
	 */
	private static List<String> names(List<Bookcase> books) {
		List<String> names = new ArrayList<String>();
		for (Bookcase book : books) {
			names.add(book.bookName);
		}
		return names;
	}

	/**
	 * Walks every adapter position and skips null items. A cell with no Bookcase, such as the
	 * grid's add-book cell, therefore drops out: an empty shelf gives an empty list although
	 * getCount is 1.
	 */
	private static List<String> names(AdapterView<?> shelf) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < shelf.getCount(); i++) {
			Bookcase book = (Bookcase) shelf.getItemAtPosition(i);
			if (book != null) {
				names.add(book.bookName);
			}
		}
		return names;
	}

	/** Picks a choice of the shelf's settings panel (an order or a style) by its label. */
	private static void setting(HomeScreenActivity home, String label) throws InterruptedException {
		// The panel opens first, so the search below runs inside lotBookshelfSetting and finds
		// only its choices.
		home.findViewById(R.id.orderBut).performClick();
		View panel = home.findViewById(R.id.lotBookshelfSetting);
		ArrayList<View> found = new ArrayList<View>();
		panel.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// If no view carries the label, get(0) throws IndexOutOfBoundsException.
		View choice = found.get(0);
		// The text match may be a label inside a clickable row, so the loop climbs parents until
		// it reaches a view that has a click listener.
		while (!choice.hasOnClickListeners()) {
			choice = (View) choice.getParent();
		}
		choice.performClick();
		// Waiting for the dimmed background to go keeps the next call from clicking orderBut while
		// this panel is still open.
		UiWait.until("the panel closed", () -> home.findViewById(R.id.lotDisableScreenBg).getVisibility() == View.GONE);
	}

	@Test
	public void shelfShowsItsThreeStylesInTheChosenOrderWithCoversAndItsFilterLeadsToTheOnlineSearch() throws Exception {
		// 白鹿原 has a cover file
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		// The file is named after book number 1002 (白鹿原). Its 60×80 size lets the wait below tell
		// a bitmap loaded from this file apart from a built-in cover resource.
		ImageIO.write(image, "png", new File(Paths.getCoversDirectoryPath() + "cover_1002.gif"));
		// setup() runs create, start and resume, so the shelf views exist before the panel is
		// used.
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

		// the grid, by name
		setting(home, "按书籍名");
		GridView grid = (GridView) home.findViewById(R.id.bookcase_all_grid);
		// The expected order follows the pinyin of the titles (bai, san, she), not their code
		// points, which would put 三 first.
		assertEquals(Arrays.asList("白鹿原", "三体", "射雕英雄传"), names(grid));
		assertEquals("book_name", prefs.getString("bookshelfSequenceMode", null));
		ImageView cover = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.bookcaseAll_Cover_img);
		// The cover may arrive after getView returns, so the test waits until the drawable is a
		// bitmap 60 pixels wide.
		UiWait.until("the cover from its file", () -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60);
		// Position 1 is 三体 (book 1003), which has no cover file. Its image must be the resource
		// that getCoverResourceID picks from its id.
		Bookcase noCover = (Bookcase) grid.getItemAtPosition(1);
		ImageView defaultCover = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.bookcaseAll_Cover_img);
		assertEquals(BookshelfBaseAdapter.getCoverResourceID(noCover.id), shadowOf(defaultCover.getDrawable()).getCreatedFromResId());

		// the list, by author
		setting(home, "列表");
		setting(home, "按作者名");
		ListView list = (ListView) home.findViewById(R.id.bookcase_list_listView);
		// Sorted by the authors' names, which puts 白鹿原, 射雕英雄传 and 三体 in the pinyin order of their
		// authors.
		assertEquals(Arrays.asList("白鹿原", "射雕英雄传", "三体"), names(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("阅读进度：0%", ((TextView) row.findViewById(R.id.bookcase_list_readProgress)).getText().toString());

		// by read state: all three unread
		setting(home, "分类");
		assertEquals(3, prefs.getInt("bookshelfStyleMode", 0));
		home.findViewById(R.id.bookcase_type_sort_not_text).performClick();
		GridView byState = (GridView) home.findViewById(R.id.bookcase_type_grid);
		// The by-state grid keeps the author order chosen before, since all three books are in the
		// same read state.
		assertEquals(Arrays.asList("白鹿原", "射雕英雄传", "三体"), names(byState));

		// the title filter, and its footer's online search
		EditText filter = (EditText) home.findViewById(R.id.keyEditTextView);
		filter.setText("三");
		ListView found = (ListView) home.findViewById(R.id.bookcase_list_listView);
		// Only 三体 contains the key, so the filtered list holds one book at position 0.
		assertEquals(Arrays.asList("三体"), names(found));
		View footer = ((ViewGroup) home.findViewById(R.id.bookcase_Search_footText).getParent());
		assertEquals("搜索与“三”相关的网络资源", ((TextView) home.findViewById(R.id.bookcase_Search_footText)).getText().toString());
		// With one match at position 0, the footer row sits at position 1.
		found.performItemClick(footer, 1, 0);
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OnlineSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("三", search.getStringExtra("key"));
		filter.setText("");
		// Clearing the filter brings back the very same by-state GridView object.
		assertEquals(byState, home.findViewById(R.id.bookcase_type_grid));
	}

	/** Long-presses the shelf's book with this name, as the grid passes it on. */
	private static void longPress(GridView grid, String name) {
		for (int i = 0; i < grid.getCount(); i++) {
			Bookcase book = (Bookcase) grid.getItemAtPosition(i);
			if (book != null && book.bookName.equals(name)) {
				// Calls the grid's long-click listener directly, with a freshly built cell view
				// and i passed as both position and id.
				grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		}
		// Reached only when no cell has this name.
		throw new AssertionError("no book " + name);
	}

	@Test
	public void eachLongPressedBookStaysInItsMenuUntilACategoryIsPickedAndMovesIntoIt() throws Exception {
		MbookAppDAO.get().addBookSort("武侠");
		MbookAppDAO.get().addBookSort("科幻");
		// The two categories are added before the activity is built, so its menu's spinner lists
		// them.
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.bookcase_all_grid);
		String[][] moves = { { "射雕英雄传", "武侠" }, { "三体", "科幻" } };
		for (String[] move : moves) {
			longPress(grid, move[0]);
			// The pause on the main looper lets the menu's window be laid out before the spinner
			// is looked up.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the menu is laid out
			Spinner categories = (Spinner) UiWait.inWindows(home, R.id.sp_label);
			assertNotNull("the menu of " + move[0] + " closed by itself", categories);
			int position = 0;
			// Finds the category's position by reading each row's ViewHolder tag. No bound is
			// checked, so a name the adapter lacks would run getView past the end.
			while (!move[1].equals(((BookcaseSortSpinnerAdapter.ViewHolder) categories.getAdapter().getView(position, null, categories)
					.getTag()).sort.name)) {
				position++;
			}
			categories.setSelection(position);
			// Success means the menu closed by itself once a category was picked: inWindows no
			// longer finds the spinner.
			UiWait.until(move[0] + " in " + move[1], () -> UiWait.inWindows(home, R.id.sp_label) == null);
		}
		for (String[] move : moves) {
			for (BookSort sort : MbookAppDAO.get().getAllBookSort()) {
				if (sort.name.equals(move[1])) {
					// Each category must hold exactly the one book moved into it.
					assertEquals(Arrays.asList(move[0]), names(MbookAppDAO.get().getBookcaseBySort(sort.id, "")));
				}
			}
		}
	}

	private static void confirm(Dialog dialog) {
		// Clicks the view tagged btnPositive in the dialog's window; a dialog without that tag
		// gives a NullPointerException.
		dialog.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
	}

	@Test
	public void longPressMenuMakesAShortcutRenamesDeletesWithTheFileAndClearsTheShelf() throws Exception {
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.bookcase_all_grid);
		// Read before the rename, so filePath here is the path from setUp and can be compared
		// after the book is renamed.
		Bookcase whiteDeer = MbookAppDAO.get().getBookcaseByBookNo(1002);

		// a launcher shortcut that opens the book
		longPress(grid, "白鹿原");
		UiWait.inWindows(home, R.id.btnCreateBookShortcut).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The latest broadcast is taken as the one the shortcut button sent.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("白鹿原", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MbookReaderActivity.class.getName(), open.getComponent().getClassName());
		// The reader is opened with the book's id as the intent action.
		assertEquals(String.valueOf(whiteDeer.id), open.getAction());
		assertTrue(open.getBooleanExtra("FROM_SHORTCUT", false));

		// rename: the shelf shows the new name, the book keeps its file
		longPress(grid, "白鹿原");
		UiWait.inWindows(home, R.id.btnRenamingBook).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edtxtNewBookName)).setText("白鹿原（修订本）");
		confirm(rename);
		UiWait.until("the new name", () -> names(grid).contains("白鹿原（修订本）"));
		// Renaming changes only the shown name; the stored path stays the same.
		assertEquals(whiteDeer.filePath, MbookAppDAO.get().getBookcaseByBookNo(1002).filePath);

		// delete, with the file
		Bookcase threeBody = MbookAppDAO.get().getBookcaseByBookNo(1003);
		longPress(grid, "三体");
		UiWait.inWindows(home, R.id.btnRemoveBookcase).performClick();
		Dialog remove = ShadowDialog.getLatestDialog();
		((CheckBox) remove.findViewById(R.id.chkboxAlsoDeleteBookFile)).setChecked(true);
		confirm(remove);
		UiWait.until("the shelf without it", () -> !names(grid).contains("三体"));
		assertFalse(new File(threeBody.filePath).exists());

		// clear the shelf: the books go, their files stay
		longPress(grid, "射雕英雄传");
		UiWait.inWindows(home, R.id.btnClearAllBook).performClick();
		confirm(ShadowDialog.getLatestDialog());
		UiWait.until("the empty shelf", () -> names(grid).isEmpty());
		// The add-book cell still counts after the shelf is cleared.
		assertEquals(1, grid.getCount()); // the "add book" cell
		// Clearing the shelf leaves the remaining book files in place; only the checkbox-confirmed
		// delete above removes a file.
		assertTrue(new File(whiteDeer.filePath).exists());
	}
}
