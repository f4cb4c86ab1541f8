/*
 * Robolectric tests that drive LocalSearchActivity through its file list, its favourite-folder
 * panel, the scan and name search, the import onto the home shelf, and the back key. Each test
 * marks external storage as mounted and writes small text files before building an activity, so
 * the list has something to show. The row, names and tap helpers read the list by building each
 * row's view from localFileAdapter and matching the ViewHolder's fileName. After each test the DAO
 * held by TestApp is released.
 */
package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.FavoriteFolderAdapter;
import cn.weldavo.android.adapters.LocalFileAdapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Android classes, so these tests run on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	@Test
	public void aFolderAddedToTheFavouritesOpensFromThePanel() throws Exception {
		// The mounted state is set before any external storage path is read or written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File novels = new File(Environment.getExternalStorageDirectory(), "Novels");
		novels.mkdirs();
		Files.write(new File(novels, "射雕.txt").toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
		// setup() runs the activity through create, start and resume, so the list is already
		// filled.
		LocalSearchActivity search = Robolectric.buildActivity(LocalSearchActivity.class).setup().get();

		// long-press the folder and add it to the favourites
		ListView files = (ListView) search.findViewById(R.id.localFleListView);
		// Every row is checked, but only the row whose filePath is the Novels folder gets the long
		// click. The position is i + 1 because of the header, and the id is i.
		for (int i = 0; i < search.localFileAdapter.getCount(); i++) {
			View row = search.localFileAdapter.getView(i, null, files);
			if (novels.getPath().equals(((LocalFileAdapter.ViewHolder) row.getTag()).filePath)) {
				files.getOnItemLongClickListener().onItemLongClick(files, row, i + 1, i);
			}
		}
		// The button acts on the folder picked by the long click just above.
		search.addFavoriteBut.performClick();

		// the panel lists it, and its row opens the folder
		search.findViewById(R.id.panelHandle).performClick();
		assertTrue(search.favoritePanel.isOpen());
		assertEquals(View.VISIBLE, search.findViewById(R.id.shield_img).getVisibility());
		ListView favourites = (ListView) search.findViewById(R.id.favorite_folder_list);
		assertEquals(1, favourites.getAdapter().getCount());
		View favourite = favourites.getAdapter().getView(0, null, favourites);
		assertEquals("Novels", ((FavoriteFolderAdapter.ViewHolder) favourite.getTag()).name.getText().toString());
		// Clicking a favourite both closes the panel and moves the list into that folder.
		favourites.performItemClick(favourite, 0, 0);
		assertFalse(search.favoritePanel.isOpen());
		assertEquals(novels.getPath(), search.path);
		// Novels holds only 射雕.txt, so the book is row 0.
		View book = search.localFileAdapter.getView(0, null, files);
		assertEquals("射雕.txt", new File(((LocalFileAdapter.ViewHolder) book.getTag()).filePath).getName());
	}

	/**
	 * A fresh view is built for each index. The result is null when no row has this name.
	 */
	private static View row(LocalSearchActivity search, String name) {
		ListView files = (ListView) search.findViewById(R.id.localFleListView);
		for (int i = 0; i < search.localFileAdapter.getCount(); i++) {
			View row = search.localFileAdapter.getView(i, null, files);
			if (((LocalFileAdapter.ViewHolder) row.getTag()).fileName.equals(name)) {
				return row;
			}
		}
		return null;
	}

	/** Taps the row of this file or folder (the list's header takes position 0). */
	private static void tap(LocalSearchActivity search, String name) {
		ListView files = (ListView) search.findViewById(R.id.localFleListView);
		files.performItemClick(row(search, name), names(search).indexOf(name) + 1, 0);
	}

	/**
	 * Only adapter rows are counted, so the header is never in the list. Names come back in the
	 * adapter's order.
	 */
	private static List<String> names(LocalSearchActivity search) {
		List<String> names = new ArrayList<String>();
		ListView files = (ListView) search.findViewById(R.id.localFleListView);
		for (int i = 0; i < search.localFileAdapter.getCount(); i++) {
			names.add(((LocalFileAdapter.ViewHolder) search.localFileAdapter.getView(i, null, files).getTag()).fileName);
		}
		return names;
	}

	@Test
	public void booksFoundByBrowsingScanningAndSearchingAreTickedOntoTheShelf() throws Exception {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestApp.notFirstStart();
		File root = Environment.getExternalStorageDirectory();
		File novels = new File(root, "Novels");
		new File(novels, "金庸").mkdirs();
		// Four files go into three folder levels. The .doc file is there to show it is never
		// listed.
		for (String book : new String[] { "三体.txt", "Novels/射雕英雄传.txt", "Novels/金庸/天龙八部.txt", "Novels/笔记.doc" }) {
			Files.write(new File(root, book).toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
		}
		// the shelf's "add book" cell opens the import
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		GridView shelf = (GridView) home.findViewById(R.id.bookcase_all_grid);
		// Cell 0 of the shelf grid is the one that opens the import.
		shelf.performItemClick(shelf.getAdapter().getView(0, null, shelf), 0, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The activity is built with the intent the home screen started, so it runs as the shelf
		// would launch it.
		LocalSearchActivity search = Robolectric.buildActivity(LocalSearchActivity.class, open).setup().get();

		// browse into a folder and back up
		assertTrue(names(search).containsAll(Arrays.asList("Novels", "三体.txt")));
		tap(search, "Novels");
		// The listing shows the subfolder and the .txt book, but not 笔记.doc.
		assertEquals(Arrays.asList("金庸", "射雕英雄传.txt"), names(search));
		ListView files = (ListView) search.findViewById(R.id.localFleListView);
		// The ListView's own adapter includes the header, so its position 0 is the header, not a
		// file.
		files.getAdapter().getView(0, null, files).performClick(); // the header: up one folder
		assertEquals(root.getPath(), search.path);

		// scan the tree
		search.findViewById(R.id.local_search_menu_scan).performClick();
		// The scan flattens every folder level into one list of three .txt books. The wait also
		// needs the latest dialog to be closed.
		UiWait.until("the scan", () -> names(search).size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("三体.txt", "射雕英雄传.txt", "天龙八部.txt"), names(search));

		// back to the folder, then search it by name
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((EditText) search.findViewById(R.id.localKeyEditTextView)).setText("天龙");
		search.findViewById(R.id.localSearchBut).performClick();
		UiWait.until("the search", () -> names(search).equals(Arrays.asList("天龙八部.txt")));

		// tick it and add it
		tap(search, "天龙八部.txt");
		search.findViewById(R.id.local_search_menu_add).performClick();
		UiWait.until("the import's end", search::isFinishing);
		// The wait ends once the grid holds two items, and item 0 is then read as the imported
		// book.
		UiWait.until("the book on the shelf", () -> shelf.getCount() == 2);
		Bookcase added = (Bookcase) shelf.getItemAtPosition(0);
		// The shelf name drops the .txt ending.
		assertEquals("天龙八部", added.bookName);
		assertEquals(new File(novels, "金庸/天龙八部.txt").getPath(), added.filePath);
	}

	@Test
	public void tickingAFileStaysInItsFolderAndBackLeavesFromTheTop() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "三体.txt").toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
		LocalSearchActivity search = Robolectric.buildActivity(LocalSearchActivity.class).setup().get();
		tap(search, "三体.txt");
		assertEquals(root.getPath(), search.path);
		// Ticking a file neither changes the path nor the path label.
		assertEquals(root.getPath(), UiWait.text(search.getWindow().getDecorView(), R.id.PathTextView));
		// back climbs to the top folder (here not /mnt) and then leaves
		for (int i = 0; i < 20 && !search.isFinishing(); i++) {
			search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		assertTrue(search.isFinishing());
	}
}
