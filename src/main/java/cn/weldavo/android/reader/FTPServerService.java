package cn.weldavo.android.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import cn.weldavo.android.wifi.ftp.Defaults;
import cn.weldavo.android.wifi.ftp.Globals;
import cn.weldavo.android.wifi.ftp.UiUpdater;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * WiFi文件传输服务：以FTP方式提供Globals.getChrootDir()目录，端口为Defaults.portNumber。
 * Anyone on the Wi-Fi may log in anonymously and read and write the folder.
 */
public class FTPServerService extends Service {
	private static final String TAG = "FTPServerService";
	private static final int NOTIFICATION_ID = 3;
	private static final String CHANNEL_ID = "wifi_ftp";

	private static FtpServer server;
	private static Context context;
	private boolean destroyed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = getApplicationContext();
		if (server == null && Globals.getChrootDir() != null) {
			// 在后台线程中启动，避免在主线程中打开网络端口
			new Thread() {
				public void run() {
					startServer();
				}
			}.start();
		}
		return START_STICKY;
	}

	private synchronized void startServer() {
		if (destroyed) {
			return;
		}
		try {
			BaseUser user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(Globals.getChrootDir().getAbsolutePath());
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			authorities.add(new ConcurrentLoginPermission(10, 10));
			user.setAuthorities(authorities);
			UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
			userManager.save(user);

			ListenerFactory listener = new ListenerFactory();
			listener.setPort(Defaults.portNumber);
			FtpServerFactory factory = new FtpServerFactory();
			factory.setUserManager(userManager);
			factory.addListener("default", listener.createListener());
			FtpServer ftpServer = factory.createServer();
			ftpServer.start();
			server = ftpServer;
			showNotification();
		} catch (Exception e) {
			Log.e(TAG, "FTP server start failed: " + e.getMessage());
			stopSelf();
		}
		UiUpdater.updateClients();
	}

	private void showNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "WiFi传输",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent open = new Intent(this, ServerControlActivity.class);
		open.putExtra(ServerControlActivity.CHROOTDIR, Globals.getChrootDir().getAbsolutePath());
		PendingIntent pi = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.icon).setTicker("WiFi传输服务已启动")
				.setContentTitle("WiFi传输")
				.setContentText("WiFi文件传输服务正在运行")
				.setContentIntent(pi).setOngoing(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onDestroy() {
		synchronized (this) {
			destroyed = true;
			if (server != null) {
				server.stop();
				server = null;
			}
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		UiUpdater.updateClients();
		super.onDestroy();
	}

	public static boolean isRunning() {
		FtpServer s = server;
		return s != null && !s.isStopped();
	}

	/**
	 * 获取WiFi的IP地址，没有WiFi地址时返回null
	 */
	public static InetAddress getWifiIp() {
		if (context == null) {
			return null;
		}
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int ip = wifiMgr.getConnectionInfo() == null ? 0 : wifiMgr.getConnectionInfo().getIpAddress();
		if (ip == 0) {
			return null;
		}
		byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
		try {
			return InetAddress.getByAddress(bytes);
		} catch (Exception e) {
			return null;
		}
	}
}
