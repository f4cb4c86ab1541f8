/*
 * Robolectric tests of HomeScreenActivity and the screens it starts, run against ReaderServer with
 * external storage marked mounted. They cover the first start (guide, welcome, seeded books,
 * favourite folders, pager and radio buttons), and the menu popup's entries: update, download
 * manager, recommended apps, exit, app lock. They also cover carrier rules saved at start,
 * achievements and sign-in, and personal comments. SlowFileServer is a local socket server whose
 * downloads the test can hold, let flow and cut, for the pause and resume checks. Helpers find
 * rows in lists by the tags their adapters set on the views.
 */
package cn.weldavo.android.reader;

import static cn.weldavo.android.reader.UiWait.layOut;
import static cn.weldavo.android.reader.UiWait.shown;
import static cn.weldavo.android.reader.UiWait.signIn;
import static cn.weldavo.android.reader.UiWait.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.BookshelfBaseAdapter;
import cn.weldavo.android.adapters.AppsAdapter;
import cn.weldavo.android.adapters.DownloadManegerAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.download.DownloadBookService;
import cn.weldavo.android.pojo.BookDownloadTask;
import cn.weldavo.android.pojo.BookDownloadTaskThread;
import cn.weldavo.android.adapters.MenuAdapter;
import cn.weldavo.android.rule.CmreadRegulation;
import cn.weldavo.android.utils.IOUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.FavoriteFolder;
import cn.weldavo.android.pojo.ReadingStatistics;
import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterComment;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterCommentPage;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterCommentType;
import cn.weldavo.android.view.LoginPopupWindow;
import cn.weldavo.android.view.ScrollLayout;
import cn.weldavo.android.view.dialog.AppEncryptDialog;
import cn.weldavo.stub.CarrierSite;
import cn.weldavo.stub.ReaderServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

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

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * A tap is an ACTION_DOWN and an ACTION_UP 50 ms apart, at height 100.
	 */
	private static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
	}

	/** Opens the Menu-key popup and taps the entry with this name. */
	private static void menu(HomeScreenActivity home, String name) {
		// The menu's grid lives in a popup window, so it is looked up among the activity's
		// windows. Each row is built from the adapter to read its holder's item name, the matching
		// row is clicked, and no match throws.
		home.openOptionsMenu();
		GridView grid = (GridView) UiWait.inWindows(home, R.id.bookcaes_menu_list);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			if (((MenuAdapter.ViewHolder) row.getTag()).item.name.equals(name)) {
				grid.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + name);
	}

	@Test
	public void firstStartShowsGuideAndWelcomeThenThePagerOnTheBookcase() throws Exception {
		// folders of a browser's downloads and of novels, which become favourite folders
		for (String folder : new String[] { "UCDownloads", "我的小说", "相册" }) {
			// Three folders exist on external storage, and only the first two are expected to
			// become favourite folders.
			new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
		}
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		View welcome = home.findViewById(R.id.welcomeCanvas);
		welcome.performClick();
		// Draws one frame after the click. The wait below then sees the pager built.
		welcome.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))); // a frame on screen
		UiWait.until("the pager after the welcome", () -> home.findViewById(R.id.main_scroll) != null);

		Intent guideIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
		// Five taps leave the guide open, and the sixth finishes it.
		for (int page = 1; page < 6; page++) {
			tap(guide.getWindow().getDecorView(), 100);
		}
		assertFalse(guide.isFinishing());
		tap(guide.getWindow().getDecorView(), 100);
		assertTrue(guide.isFinishing());

		ScrollLayout pager = (ScrollLayout) home.findViewById(R.id.main_scroll);
		RadioGroup radios = (RadioGroup) home.findViewById(R.id.home_radio);
		// Screen 1 is the bookcase, paired with the second radio button. Screen 0 pairs with the
		// first and screen 2 with the third.
		assertEquals(1, pager.getCurScreen());
		// the bookcase lists the three books the first start seeds, then the "add book" cell; the
		// shelf is newest first, and the seeding may cross a second of create_time, so their order is free
		BookshelfBaseAdapter shelf = (BookshelfBaseAdapter) ((GridView) home.findViewById(R.id.bookcase_all_grid)).getAdapter();
		assertEquals(4, shelf.getCount());
		assertEquals(new HashSet<>(Arrays.asList("老板别惹我", "无欢成爱", "我的老公是黑帮")),
				new HashSet<>(Arrays.asList(shelf.getItem(0).bookName, shelf.getItem(1).bookName, shelf.getItem(2).bookName)));
		// The fourth cell has no book: it is the add-book cell.
		assertNull(shelf.getItem(3));
		// The folders are added in the background, so the test waits for the count to reach 2.
		UiWait.until("the default favourite folders", () -> MbookAppDAO.get().getFavoriteFolder().size() == 2);
		List<String> favourites = new ArrayList<String>();
		for (FavoriteFolder folder : MbookAppDAO.get().getFavoriteFolder()) {
			favourites.add(folder.name);
		}
		assertTrue(favourites.containsAll(Arrays.asList("UCDownloads", "我的小说")));
		assertEquals(R.id.home_radio_button2, radios.getCheckedRadioButtonId());
		home.findViewById(R.id.home_radio_button3).performClick();
		assertEquals(2, pager.getCurScreen());
		// Back returns to the bookcase, and the radio buttons follow the pager
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, pager.getCurScreen());
		assertEquals(R.id.home_radio_button2, radios.getCheckedRadioButtonId());
		// a swipe to the left moves on to the online screen
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth();
		// A swipe from 80% to 20% of the width over 110 ms: five moves at 0.68, 0.56, 0.44, 0.32
		// and 0.20 of the width, then the up.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, 200, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.8f - i * 0.12f), 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 0.2f, 200, 0));
		assertEquals(2, pager.getCurScreen());
		assertEquals(R.id.home_radio_button3, radios.getCheckedRadioButtonId());
	}

	@Test
	public void menuUpdateCheckDownloadsTheServersNewerVersion() throws Exception {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		menu(home, "关于");
		UiWait.inWindows(home, R.id.btnCheckVersionUpdate).performClick();
		UiWait.until("the update prompt", () -> ShadowDialog.getLatestDialog() != null);

		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) prompt.findViewById(R.id.updateMsg)).getText().length() > 0);
		// The dialog's confirm button is found by its tag "btnPositive". It starts
		// UpdateAppService with the upgrade URL.
		prompt.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateAppService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getStringExtra("upgrade_url").startsWith("http://meta.reader.example:8881/"));

		// the service downloads the package, with its progress in the notification
		Robolectric.buildService(UpdateAppService.class, service).create().startCommand(0, 1);
		File apk = new File(Paths.getUpgradeDirectory(), "upgrade.apk");
		NotificationManager notes = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download is over once notification 0 carries FLAG_AUTO_CANCEL.
		UiWait.until("the download's end", () -> shadowOf(notes).getNotification(0) != null
				&& (shadowOf(notes).getNotification(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The saved package is opened as a zip, and its README must start with the expected line.
		try (ZipFile pack = new ZipFile(apk)) {
			String readme = new String(IOUtil.toByteArray(pack.getInputStream(pack.getEntry("README.txt"))), "UTF-8");
			assertTrue(readme.startsWith("mbook reader 2.0"));
		}
		// the stand-in's package is not signed like the installed app: no installer
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anUpdateServiceRestartedWithoutItsIntentStopsItself() {
		// as the system restarts a sticky service whose process died during the download
		UpdateAppService restarted = Robolectric.buildService(UpdateAppService.class).create().get();
		// A null intent leaves the service nothing to download, so it stops itself.
		restarted.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	/**
	 * A slow network for one file: a download from the file's start waits until the test lets its
	 * data flow, gets the first half, then stalls until the test releases it (the connection then
	 * ends); a download from a later offset gets the rest.
	 */
	static final class SlowFileServer implements Closeable {
		/**
		 * The file's bytes, as served. stalled maps a request path to its socket, which is held
		 * open after half the data. flowing holds the paths whose from-zero GET may send data.
		 */
		final byte[] data;
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final Map<String, Socket> stalled = new ConcurrentHashMap<String, Socket>();
		final Set<String> flowing = ConcurrentHashMap.newKeySet();

		SlowFileServer(byte[] data) throws IOException {
			this.data = data;
			// The accept loop serves each connection on its own thread. close() makes accept()
			// throw, which ends the loop.
			new Thread(() -> {
				try {
					while (true) {
						Socket s = server.accept();
						new Thread(() -> serve(s)).start();
					}
				} catch (IOException closed) {
				}
			}).start();
		}

		String url(String name) {
			return "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
		}

		private void serve(Socket s) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				// The request line splits into method, path and version. The path is the key in
				// stalled and flowing.
				String[] request = in.readLine().split(" ");
				int from = 0;
				int to = data.length - 1;
				String status = "200 OK";
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					// A Range header sets the first byte, and the last byte when one is given. An
					// open-ended range keeps the file's last byte and answers 206.
					Matcher range = Pattern.compile("(?i)range: *bytes=(\\d+)-(\\d*)").matcher(line);
					if (range.matches()) {
						from = Integer.parseInt(range.group(1));
						to = range.group(2).isEmpty() ? to : Integer.parseInt(range.group(2));
						status = "206 Partial Content";
					}
				}
				OutputStream out = s.getOutputStream();
				// Content-Length announces the whole requested range, even when a from-zero GET
				// then sends only half. The client therefore sees a short body.
				out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + (to + 1 - from) + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				if (request[0].equals("GET")) {
					// From 0, only the first half is sent. For 1001 bytes that is 500 bytes,
					// against a Content-Length of 1001. From a later offset, the range is sent
					// through to its end.
					int end = from == 0 ? data.length / 2 : to + 1;
					// A from-zero GET waits until flow() names its path or the server closes.
					while (from == 0 && !flowing.contains(request[1]) && !server.isClosed()) {
						Thread.sleep(10);
					}
					out.write(data, from, end - from);
					out.flush();
					// If bytes are still owed, the socket stays open in stalled and this thread
					// returns without closing it. release() or close() closes it later.
					if (end <= to) {
						stalled.put(request[1], s);
						return;
					}
				}
				// Complete answers, and requests other than GET, close right after the headers or
				// the data.
				s.close();
			} catch (IOException | InterruptedException e) {
			}
		}

		void flow(String name) {
			flowing.add("/" + name);
		}

		void release(String name) throws IOException {
			// Closing the held socket ends the half-sent connection.
			stalled.remove("/" + name).close();
		}

		@Override
		public void close() throws IOException {
			// Ends the accept loop, and with it the from-zero waits checking isClosed(), then
			// closes each held socket.
			server.close();
			for (Socket s : stalled.values()) {
				s.close();
			}
		}
	}

	/**
	 * Builds a fresh view per position and matches its holder's task title. Returns null when no
	 * task has that title.
	 */
	private static View downloadRow(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((DownloadManegerAdapter.ViewHolder) row.getTag()).task.title.equals(title)) {
				return row;
			}
		}
		return null;
	}

	private static String schedule(ListView list, String title) {
		View row = downloadRow(list, title);
		// The progress text the row shows, or null when the task is gone.
		return row == null ? null : ((DownloadManegerAdapter.ViewHolder) row.getTag()).du_schedule.getText().toString();
	}

	/** Taps the task's row in the download manager, then this entry of its menu. */
	private static void downloadMenu(ListView list, String title, int entry) {
		// Clicking the row opens the task's menu dialog, and the entry is clicked in the latest
		// dialog.
		list.performItemClick(downloadRow(list, title), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
	}

	@Test
	public void downloadManagerPausesResumesAndDeletesTheDownloads() throws Exception {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		MbookReaderApplication app = home.getMBookApplication();
		StringBuilder text = new StringBuilder("慢书\n");
		// A fixed seed gives the same 20000 random CJK characters on every run. Their GBK bytes
		// are gzipped, and the gzipped bytes are what the server sends.
		Random random = new Random(7);
		for (int i = 0; i < 20000; i++) {
			text.append((char) (0x4e00 + random.nextInt(3000)));
		}
		byte[] gbk = text.toString().getBytes("GBK");
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(gbk);
		}
		try (SlowFileServer net = new SlowFileServer(gz.toByteArray())) {
			app.getDownloadBookService().download("慢书", "佚名", 2, 9001, 0, net.url("slow.gz"));
			app.getDownloadBookService().download("删书", "佚名", 2, 9002, 0, net.url("deleted.gz"));
			menu(home, "下载管理");
			ListView list = (ListView) UiWait.inWindows(home, R.id.download_listView);
			// Nothing has flowed yet, so the task shows 0%.
			assertEquals("0%", schedule(list, "慢书"));
			net.flow("slow.gz");
			// Half of the gzipped size is taken with integer division, then made a percentage and
			// truncated. For 30001 bytes: 15000 / 30001.0 * 100 = 49.998, shown as "49%". For
			// 30000 bytes it is "50%".
			String half = (int) (gz.size() / 2 / (gz.size() * 1.0) * 100) + "%";
			// Waits until the from-zero connection is held and the row shows that half.
			UiWait.until("the download halfway", () -> net.stalled.size() == 1 && half.equals(schedule(list, "慢书")));

			downloadMenu(list, "慢书", R.id.download_menu_suspend);
			// A paused task shows its progress with the "(暂停)" suffix.
			assertEquals(half + "(暂停)", schedule(list, "慢书"));
			// The held connection is closed before resuming. The resume then asks from the saved
			// offset and gets the rest through the Range branch.
			net.release("slow.gz");
			downloadMenu(list, "慢书", R.id.download_menu_start);
			UiWait.until("the resumed download's end", () -> "慢书 下载完成。".equals(ShadowToast.getTextOfLatestToast()));
			// The book file on the shelf holds the uncompressed GBK bytes, so the gzip was
			// unpacked after the download.
			assertArrayEquals(gbk, Files.readAllBytes(new File(MbookAppDAO.get().getBookcaseByBookNo(9001).filePath).toPath()));
			// The finished task leaves the manager, leaving the second task as the only row.
			UiWait.until("the finished download off the list", () -> list.getAdapter().getCount() == 1);

			// The second task never flowed, but its temporary file already exists. Deleting the
			// task removes the row, the file and the database record.
			BookDownloadTask deleted = MbookAppDAO.get().getBookDownloadedTaskBybookNo(2, 9002);
			assertTrue(new File(deleted.temp_file_path).exists());
			downloadMenu(list, "删书", R.id.download_menu_delete);
			assertEquals(0, list.getAdapter().getCount());
			assertFalse(new File(deleted.temp_file_path).exists());
			assertNull(MbookAppDAO.get().getBookDownloadedTaskById(deleted.id));
		}
	}

	@Test
	public void aDownloadThatCannotBeHadSaysSoAndPutsNoBookOnTheShelf() throws Exception {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		DownloadBookService service = home.getMBookApplication().getDownloadBookService();
		// a book the server does not have, then a server that is not there
		service.download("无书", "佚名", 2, 9003, 0, "http://meta.reader.example:8881/files/book?no=9003");
		UiWait.until("the failure of 无书", () -> "无书 下载失败。".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(MbookAppDAO.get().getBookcaseByBookNo(9003));
		// Port 1 on the loopback address is used as a server that does not answer, per the comment
		// above.
		service.download("断书", "佚名", 2, 9004, 0, "http://127.0.0.1:1/book.gz");
		UiWait.until("the failure of 断书", () -> "断书 下载失败。".equals(ShadowToast.getTextOfLatestToast()));
		// a title with a slash names no file in the download folder: the download fails, and so does
		// its resume from the download manager once a pause has saved its parts
		service.download("上/下", "佚名", 2, 9005, 0, "http://meta.reader.example:8881/files/book?no=1277756");
		UiWait.until("the failure of 上/下", () -> "上/下 下载失败。".equals(ShadowToast.getTextOfLatestToast()));
		// One saved part ending at offset 99 makes the failed task resumable from the download
		// manager.
		BookDownloadTaskThread part = new BookDownloadTaskThread();
		part.endOffset = 99;
		MbookAppDAO.get().saveDownloadTask(MbookAppDAO.get().getBookDownloadedTaskBybookNo(2, 9005).id, 0, 0, 1, 100, Arrays.asList(part));
		// Clears earlier toasts, so the wait below can only match the resume's own failure.
		ShadowToast.reset();
		menu(home, "下载管理");
		downloadMenu((ListView) UiWait.inWindows(home, R.id.download_listView), "上/下", R.id.download_menu_start);
		UiWait.until("the resume's failure", () -> "上/下 下载失败。".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void recommendedAppsFromTheMenuOpenTheirDownload() throws Exception {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		menu(home, "应用推荐");
		ListView apps = (ListView) UiWait.inWindows(home, R.id.apps_list_view);
		// The server lists three apps. The second row is the one checked and clicked.
		UiWait.until("the server's apps", () -> apps.getAdapter().getCount() == 3);
		View row = apps.getAdapter().getView(1, null, apps);
		AppsAdapter.ViewHolder app = (AppsAdapter.ViewHolder) row.getTag();
		assertEquals("记账本", app.appName.getText().toString());
		apps.performItemClick(row, 1, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// Tapping an app views its package URL, with no in-app download.
		assertEquals("http://meta.reader.example:8881/files/app/2.apk", open.getDataString());
	}

	@Test
	public void exitFromTheMenuClosesEveryScreen() throws Exception {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// Exit finishes the home screen and also this second activity.
		LocalSearchActivity importer = Robolectric.buildActivity(LocalSearchActivity.class).setup().get();
		menu(home, "退出");
		assertTrue(home.isFinishing());
		assertTrue(importer.isFinishing());
	}

	@Test
	public void carrierRulesFetchedAtStartAreSavedAndReadByTheNextProcess() throws Exception {
		TestApp.notFirstStart();
		// Clearing the singleton makes the next get() build a fresh instance that reads the saved
		// rules, as a new process would.
		ReflectionHelpers.setStaticField(CmreadRegulation.class, "mInstance", null); // a new process
		assertEquals("2012-01-01 00:00:00", CmreadRegulation.get().getUpdateTime()); // the built-in rules
		Robolectric.buildActivity(HomeScreenActivity.class).setup();
		// The home start fetches newer rules from the server and saves them. The wait ends when
		// the instance reports the server's update time.
		UiWait.until("the server's rules", () -> CarrierSite.regulationUpdateTime().equals(CmreadRegulation.get().getUpdateTime()));

		ReflectionHelpers.setStaticField(CmreadRegulation.class, "mInstance", null);
		assertEquals(CarrierSite.regulationUpdateTime(), CmreadRegulation.get().getUpdateTime());
		// Read back from the saved file by a second fresh instance.
		assertEquals("http://wap.cmread.com:8881/cmread/login", CmreadRegulation.get().getLoginUrl());
	}

	@Test
	public void appLockPasswordSetFromTheMenuIsAskedOnTheNextStart() throws Exception {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		menu(home, "软件加密");
		((EditText) UiWait.inWindows(home, R.id.edtxtEncryptPasswd)).setText("4321");
		UiWait.inWindows(home, R.id.btnSubmitEncryptApps).performClick();

		HomeScreenActivity next = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof AppEncryptDialog);
		assertNull(next.findViewById(R.id.main_scroll));
		((EditText) ask.findViewById(R.id.edtxtEncryptAppsPasswd)).setText("1234");
		ask.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
		assertNull(next.findViewById(R.id.main_scroll));
		((EditText) ask.findViewById(R.id.edtxtEncryptAppsPasswd)).setText("4321");
		ask.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		assertFalse(ask.isShowing());
		assertNotNull(next.findViewById(R.id.main_scroll));
	}

	@Test
	public void aCommentaryMessageOpensTheAchievementScreenOnceHomeIsUp() throws Exception {
		// The lock password is stored directly in the preferences returned by notFirstStart().
		TestApp.notFirstStart().edit().putString("appsEncryptPasswd", "4321").commit();
		ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		Intent commentary = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class).putExtra("open", "commentary");
		// Delivered while the lock dialog is up, the intent is not acted on. After unlocking, the
		// pager still shows the bookcase.
		controller.newIntent(commentary); // still behind the password
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.edtxtEncryptAppsPasswd)).setText("4321");
		ask.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		ScrollLayout pager = (ScrollLayout) controller.get().findViewById(R.id.main_scroll);
		assertEquals(1, pager.getCurScreen());

		// Delivered again once home is up, the same intent moves the pager to screen 0 and checks
		// the first radio button.
		controller.newIntent(commentary);
		assertEquals(0, pager.getCurScreen());
		assertEquals(R.id.home_radio_button1, ((RadioGroup) controller.get().findViewById(R.id.home_radio)).getCheckedRadioButtonId());
	}

	/** 书友小林 signs in on the achievements screen's comments tab; his comments, laid out as on screen. */
	private static ListView myCommentsAfterSigningIn(HomeScreenActivity home) throws Exception {
		// The first radio button opens achievements, and radio_button3 opens its comments tab.
		// Sign-in is completed there, and the list counts once it is visible with more than two
		// items.
		home.findViewById(R.id.home_radio_button1).performClick();
		home.findViewById(R.id.radio_button3).performClick();
		signIn("lin@reader.example", "lin123");
		ListView list = (ListView) home.findViewById(R.id.lvPersonalCommentListView);
		UiWait.until("my comments", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() > 2);
		layOut(list, 480);
		return list;
	}

	@Test
	public void myCommentsAfterSigningInShowANewReplyWhichOpensTheReplies() throws Exception {
		// 青柠 replies to 书友小林's comment on 无欢成爱.
		NetService net = NetService.get();
		int mine = 0;
		// Looks up the member's comment by its text on page 1 of book 573589. mine stays 0 if it
		// is not found.
		for (ChapterComment c : net.getBookCommentStatisticPage(573589, 2, 1, 10).getCommentList()) {
			mine = c.getContent().equals("结局让我哭了很久。") ? c.getId() : mine;
		}
		String reply = "我也是，看到最后一章眼眶都红了。" + System.nanoTime();
		// Creator 3 posts a reply that references that comment's id.
		assertTrue(net.postTextComment(573589, 0, 3, mine, reply) > 0);

		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		ListView list = myCommentsAfterSigningIn(home);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView txt = (TextView) list.getChildAt(i).findViewById(R.id.tvPersonalCommentTxt);
			// Scans the rows on screen. The last row whose text matches wins.
			row = txt != null && txt.getText().toString().equals("结局让我哭了很久。") ? list.getChildAt(i) : row;
		}
		assertEquals("《无欢成爱》", ((TextView) row.findViewById(R.id.tvPersonalCommentFrom)).getText().toString());
		TextView flag = (TextView) row.findViewById(R.id.tvPersonalCommentFlag);
		assertEquals("有新回复", flag.getText().toString());

		// The comment opens the book's comments; its flag opens the new replies.
		row.findViewById(R.id.iiPersonalCommentItem).performClick();
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals(BookCommentStatisticActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(573589, in.getIntExtra("bookId", 0));
		flag.performClick();
		in = shadowOf(home).getNextStartedActivity();
		assertEquals(NewReplyCommentsActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(mine, in.getIntExtra("COMMENT_ID", 0));
		NewReplyCommentsActivity replies = Robolectric.buildActivity(NewReplyCommentsActivity.class, in).setup().get();
		ListView replyList = (ListView) replies.findViewById(R.id.lvNewReplyCommentsList);
		UiWait.until("the replies", () -> replyList.getAdapter().getCount() > 0);
		layOut(replyList, 480);
		View first = replyList.getChildAt(0);
		assertEquals(reply, ((TextView) first.findViewById(R.id.txtReplyContent)).getText().toString());
		assertEquals("青柠", ((TextView) first.findViewById(R.id.tvReplyUserName)).getText().toString());
	}

	@Test
	public void aVoiceCommentOfMineWhoseFileFailsToDownloadIsFetchedAgainOnTheNextTap() throws Exception {
		TestApp.notFirstStart();
		// A voice comment whose file the server lacks is written as the cached personal comments.
		// The list shows it after sign-in.
		ChapterComment voice = ChapterComment.newBuilder().setId(990001).setType(ChapterCommentType.AUDIO).setAudioDuration(5)
				.setAudioUrl("http://meta.reader.example:8881/files/voice/gone.spx").setBookNo(573589).setBookName("无欢成爱").build();
		MbookFileService.writePersonalComments(ChapterCommentPage.newBuilder().setPageNo(1).setTotalPageCount(1).addComment(voice).build());
		ListView list = myCommentsAfterSigningIn(Robolectric.buildActivity(HomeScreenActivity.class).setup().get());
		for (int tap = 0; tap < 2; tap++) {
			int toasts = ShadowToast.shownToastCount();
			// The play button carries the comment message itself as its tag, so findViewWithTag
			// matches it by equality.
			list.findViewWithTag(voice).performClick(); // its play button
			UiWait.until("the failure", () -> ShadowToast.shownToastCount() > toasts
					&& "提取语音失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void achievementsShowLocalTotalsAndAveragesThenTheServersRankingAfterSigningIn() throws Exception {
		TestApp.notFirstStart();
		// What the reader recorded: 90 minutes today, 30 yesterday; a book read through today.
		ReadingStatistics reading = new ReadingStatistics();
		String[] days = { LocalDate.now().toString(), LocalDate.now().minusDays(1).toString() };
		// Each row is hour, minutes, words, pages. Totals: 90 + 30 = 120 minutes, shown as 2 hours
		// 0 minutes, and 20000 words. Per-day averages over the two days: 60 minutes and 10000
		// words. Only today's row has a book id, so one book counts as read.
		int[][] read = { { 21, 90, 12000, 40 }, { 8, 30, 8000, 20 } };
		for (int d = 0; d < 2; d++) {
			ReadingStatistics.StatisticHourItem hour = new ReadingStatistics.StatisticHourItem();
			hour.date = days[d];
			hour.hour = read[d][0];
			hour.timeMillis = read[d][1] * 60000L;
			reading.statTimeMillisList.add(hour);
			ReadingStatistics.StatisticDayItem day = new ReadingStatistics.StatisticDayItem();
			day.date = days[d];
			day.wordAmount = read[d][2];
			day.pageAmount = read[d][3];
			day.bookId = d == 0 ? 1 : 0;
			reading.statDayList.add(day);
		}
		MbookAppDAO.get().persistReadingStatistics(new Bookcase(), reading);
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		home.findViewById(R.id.home_radio_button1).performClick();
		// Runs the work the click posted to the main looper before reading the screen.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = home.achievementView.view;
		assertEquals("2小时0分钟", text(screen, R.id.timeLinesMinuteAmount));
		assertEquals("20,000", text(screen, R.id.wordAmount));
		assertEquals("1", text(screen, R.id.alreadReadBookAmount));
		// While signed out, the ranking shows the not-signed-in text.
		assertEquals("您还未登陆", text(screen, R.id.rankingPerAll));
		screen.findViewById(R.id.radio_button2).performClick();
		assertEquals("1小时0分钟", text(screen, R.id.timeLinesMinutePerDay));
		assertEquals("10,000", text(screen, R.id.wordAmountPerDay));

		// Signed in, the reading goes to the server, which answers the member's totals and ranking.
		screen.findViewById(R.id.rankingPerWeek).performClick();
		signIn("lin@reader.example", "lin123");
		// The tab shown redraws with the reply once it is in.
		UiWait.until("the ranking", () -> text(screen, R.id.rankingPerWeek).matches("[1-9][0-9]*"));
		// Back on the all tab, the ranking is a positive number. The total there is 7 * 95 + 120 =
		// 785 minutes, and 785 = 13 * 60 + 5.
		screen.findViewById(R.id.radio_button1).performClick();
		assertTrue(text(screen, R.id.rankingPerAll).matches("[1-9][0-9]*"));
		// 书友小林's seeded week (7 x 95 minutes) and the 120 minutes read here
		assertEquals("13小时5分钟", text(screen, R.id.timeLinesMinuteAmount));
	}

	@Test
	public void signingInKeepsTheAccountAndPortraitAndTheNextStartSignsInAlone() throws Exception {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		home.findViewById(R.id.home_radio_button1).performClick();
		home.achievementView.view.findViewById(R.id.rankingPerAll).performClick();
		// Signing in through the achievements screen shows the success toast and closes the login
		// popup. Member number 2 is stored.
		signIn("yedu@reader.example", "yedu123");
		MbookReaderApplication app = (MbookReaderApplication) home.getApplication();
		UiWait.until("the sign-in", () -> app.getUserInfo() != null);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertNull(shown(LoginPopupWindow.class));
		assertEquals(2, app.getUserNo());
		// The member's portrait is downloaded.
		Bitmap portrait = BitmapFactory.decodeFile(new File(Paths.getHeadPortraitDirectory(), "HeadPortrait.jpg").getPath());
		assertEquals(96, portrait.getWidth());
		// The account is kept for the next start.
		SharedPreferences prefs = app.getSharedPreferences(MbookReaderApplication.PREFS_NAME, Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("isAutoSignIn", false));
		assertEquals("yedu@reader.example", prefs.getString("saveMemberName", ""));

		// The next start (a new process holds no member) signs in without asking.
		app.setUser(null);
		Robolectric.buildActivity(HomeScreenActivity.class).setup();
		UiWait.until("the automatic sign-in", () -> app.getUserInfo() != null);
		assertEquals(2, app.getUserNo());
		assertNull(shown(LoginPopupWindow.class));
	}
}
