package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.FavoriteFolderAdapter;
import cn.weldavo.android.adapters.LocalFileAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalSearchActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	@Test
	public void aFolderAddedToTheFavouritesOpensFromThePanel() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File novels = new File(Environment.getExternalStorageDirectory(), "Novels");
		novels.mkdirs();
		Files.write(new File(novels, "射雕.txt").toPath(), "第一章".getBytes(StandardCharsets.UTF_8));
		LocalSearchActivity search = Robolectric.buildActivity(LocalSearchActivity.class).setup().get();

		// long-press the folder and add it to the favourites
		ListView files = (ListView) search.findViewById(R.id.localFleListView);
		for (int i = 0; i < search.localFileAdapter.getCount(); i++) {
			View row = search.localFileAdapter.getView(i, null, files);
			if (novels.getPath().equals(((LocalFileAdapter.ViewHolder) row.getTag()).filePath)) {
				files.getOnItemLongClickListener().onItemLongClick(files, row, i + 1, i);
			}
		}
		search.addFavoriteBut.performClick();

		// the panel lists it, and its row opens the folder
		search.findViewById(R.id.panelHandle).performClick();
		assertTrue(search.favoritePanel.isOpen());
		assertEquals(View.VISIBLE, search.findViewById(R.id.shield_img).getVisibility());
		ListView favourites = (ListView) search.findViewById(R.id.favorite_folder_list);
		assertEquals(1, favourites.getAdapter().getCount());
		View favourite = favourites.getAdapter().getView(0, null, favourites);
		assertEquals("Novels", ((FavoriteFolderAdapter.ViewHolder) favourite.getTag()).name.getText().toString());
		favourites.performItemClick(favourite, 0, 0);
		assertFalse(search.favoritePanel.isOpen());
		assertEquals(novels.getPath(), search.path);
		View book = search.localFileAdapter.getView(0, null, files);
		assertEquals("射雕.txt", new File(((LocalFileAdapter.ViewHolder) book.getTag()).filePath).getName());
	}
}
