package cn.weldavo.android.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.NewMessage;
import cn.weldavo.android.utils.SysUtils;

import org.apache.http.client.methods.HttpGet;

/**
 * 后台检查未读消息：启动后每隔一段时间向服务器查询新的通知和点评回复，有则在通知栏提示，
 * 点击通知打开主界面（extra "open" 为 "notice" 或 "commentary"）。
 */
public class CheckUnreadMsgService extends Service {
	private static final long CHECK_INTERVAL = 5 * 60 * 1000;
	private static final String CHANNEL_ID = "unread_msg";
	private static final int NOTICE_ID = 1;
	private static final int COMMENTARY_ID = 2;

	private MbookReaderApplication mApp;
	private final Handler handler = new Handler();
	private boolean running;

	private final Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			if (NetService.get().isNetworkAvailable()) {
				mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
					@Override
					public void run() {
						checkUnreadMsg();
					}
				});
			}
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mApp = (MbookReaderApplication) getApplication();
		if (!mApp.getSysSetting().msg_push) {
			stopSelf();
		} else if (!running) {
			running = true;
			handler.post(checkTask);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		handler.removeCallbacks(checkTask);
		super.onDestroy();
	}

	private void checkUnreadMsg() {
		NewMessage msg = NetService.get().checkUnreadMsg(new HttpGet(), SysUtils.getIMEI(mApp),
				mApp.getOnlineSetting().last_notice_time, mApp.getUserNo());
		if (msg == null || !running) {
			return;
		}
		if (msg.getNoticeCount() > 0) {
			notify(NOTICE_ID, "notice", "您有" + msg.getNoticeCount() + "条新通知", msg.getContent());
		}
		if (msg.getReplyCount() > 0) {
			notify(COMMENTARY_ID, "commentary", "您的点评有" + msg.getReplyCount() + "条新回复", msg.getContent());
		}
		if (msg.getTime().length() > 0) {
			mApp.getOnlineSetting().last_notice_time = msg.getTime();
			mApp.putStringSetting("last_notice_time", msg.getTime());
		}
	}

	private void notify(int id, String open, String title, String text) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息提醒",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent intent = new Intent(this, HomeScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("open", open);
		PendingIntent pi = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.icon).setTicker(title).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true);
		nm.notify(id, builder.build());
	}
}
