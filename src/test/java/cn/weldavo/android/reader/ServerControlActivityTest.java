package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.wifi.ftp.Defaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerControlActivityTest {

	/**
	 * Runs after every test, so the DAO held by TestApp is released between tests.
	 */
	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	@Test
	public void wifiTransferServesTheWifiBookFolderOverFtpUntilQuit() throws Exception {
		// External storage must report mounted before the activity starts, because the test writes
		// into the Wi-Fi book folder below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		// Connectivity reports Wi-Fi as CONNECTED, so the activity has a usable network at once;
		// the second test covers the CONNECTING case.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		File root = new File(Paths.getWifiBookDirectoryPath());
		// Chinese text is written as UTF-8 so the download can be checked to return multibyte
		// content byte for byte.
		Files.write(new File(root, "book.txt").toPath(), "第一章".getBytes(StandardCharsets.UTF_8));

		// The chrootDir extra points the server at root, so the relative names in RETR book.txt
		// and STOR upload.txt resolve inside it.
		Intent start = new Intent(app, ServerControlActivity.class).putExtra("chrootDir", root.getPath());
		ActivityController<ServerControlActivity> ac = Robolectric.buildActivity(ServerControlActivity.class, start).setup();
		// The broadcast plus an idle of the main looper lets the activity react to the Wi-Fi state
		// and request the service.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric only records startService calls, so the test builds the service itself from
		// the recorded intent and runs onStartCommand with flags 0 and start id 1.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FTPServerService.class.getName(), started.getComponent().getClassName());
		ServiceController<FTPServerService> service = Robolectric.buildService(FTPServerService.class, started)
				.create().startCommand(0, 1);
		TextView address = (TextView) ac.get().findViewById(R.id.txtIpAddress);
		UiWait.until("the server's address", () -> address.getText().toString().equals(
				"ftp://192.168.1.23:" + Defaults.portNumber + "/"));
		assertTrue(FTPServerService.isRunning());

		// The server listens inside this JVM, so a real loopback socket exercises its full
		// protocol path.
		try (Socket control = new Socket("127.0.0.1", Defaults.portNumber)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
			// The 220 greeting must be consumed before any command; otherwise every later reply
			// would be read one step late.
			assertTrue(reply(in).startsWith("220"));
			assertTrue(command(out, in, "USER anonymous").startsWith("331"));
			assertTrue(command(out, in, "PASS reader@example").startsWith("230"));
			// Binary mode keeps bytes unchanged; its reply is read to keep replies in step but is
			// not checked.
			command(out, in, "TYPE I");
			assertEquals("第一章", new String(transfer(out, in, "RETR book.txt", null), StandardCharsets.UTF_8));
			transfer(out, in, "STOR upload.txt", "新书".getBytes(StandardCharsets.UTF_8));
		}
		// The control socket is closed by now, so the upload must already be on disk under root.
		assertEquals("新书", new String(Files.readAllBytes(new File(root, "upload.txt").toPath()), StandardCharsets.UTF_8));

		// quit(null) and the lifecycle calls take the activity to destroyed; the service stop it
		// requested is then expected in Robolectric's record.
		ac.get().quit(null);
		ac.pause().stop().destroy();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(FTPServerService.class.getName(), stopped.getComponent().getClassName());
		// The controller's destroy runs the service's onDestroy, which the recorded stop alone
		// does not; only after it is isRunning expected to be false.
		service.destroy();
		assertFalse(FTPServerService.isRunning());
		// A refused connection shows the listening socket is closed; a successful connect reaches
		// fail.
		try (Socket s = new Socket("127.0.0.1", Defaults.portNumber)) {
			fail("the FTP port is still open");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void quittingWhileWifiConnectsStartsNoService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported CONNECTING, so when the activity starts it has no connection yet.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		Intent start = new Intent(app, ServerControlActivity.class).putExtra("chrootDir", Paths.getWifiBookDirectoryPath());
		ActivityController<ServerControlActivity> ac = Robolectric.buildActivity(ServerControlActivity.class, start).setup();
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// quit while the screen still waits for the connection, which comes a moment later
		ac.get().quit(null);
		ac.pause().stop().destroy();
		// The connection completes only after the activity is destroyed.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Thirty seconds of looper time let any delayed or retried start run; none may be
		// recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Sends a command on a passive data connection; uploads data, or downloads when data is null. */
	private static byte[] transfer(Writer out, BufferedReader in, String cmd, byte[] data) throws Exception {
		// The PASV reply has the form 227 ... (h1,h2,h3,h4,p1,p2), and the six numbers are taken
		// from between the parentheses.
		String pasv = command(out, in, "PASV");
		String[] n = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
		// The data port is p1*256+p2; for example, (127,0,0,1,8,1) gives 8*256+1 = 2049. The host
		// numbers are ignored and loopback is used.
		int port = Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// In passive mode the client connects first; the server then answers the transfer command
		// with 150.
		try (Socket dataSocket = new Socket("127.0.0.1", port)) {
			assertTrue(command(out, in, cmd).startsWith("150"));
			if (data != null) {
				OutputStream os = dataSocket.getOutputStream();
				os.write(data);
				// Closing the output stream sends EOF, which is how the server knows the upload
				// ended before it sends 226.
				os.close();
			} else {
				InputStream is = dataSocket.getInputStream();
				// The download ends when the server closes the data connection and read returns
				// -1.
				for (int b; (b = is.read()) >= 0;) {
					got.write(b);
				}
			}
		}
		// The 226 completion reply is read only after the data socket is closed, matching the
		// order the server sends it.
		assertTrue(reply(in).startsWith("226"));
		return got.toByteArray();
	}

	private static String command(Writer out, BufferedReader in, String cmd) throws Exception {
		// The flush is needed; without it the command would stay in the writer's buffer and
		// readLine would block.
		out.write(cmd + "\r\n");
		out.flush();
		return reply(in);
	}

	/** Reads one reply, skipping the lines of a multi-line one. */
	private static String reply(BufferedReader in) throws Exception {
		String line = in.readLine();
		// A multi-line reply starts with "ddd-" and ends at a line starting "ddd " with the same
		// code. For example, 230-Welcome ... 230 Logged in returns "230 Logged in".
		while (line.length() > 3 && line.charAt(3) == '-') {
			String code = line.substring(0, 3);
			do {
				line = in.readLine();
			} while (!line.startsWith(code + " "));
		}
		return line;
	}
}
