/*
 * A started service that downloads an update package from the URL in the intent's "upgrade_url"
 * extra. It shows the download's progress in one notification and then opens the system installer.
 * The download runs in an AsyncTask. Its progress callbacks move percentages to the main thread,
 * where the notification is updated. The package is accepted only if it downloaded and carries
 * this app's package name and the same set of signatures as the installed app. In all cases the
 * service stops itself once the task ends.
 */
package cn.weldavo.android.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.net.NetService.OnProgressUpdateListener;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.client.methods.HttpGet;

public class UpdateAppService extends Service {

	private String remoteUrl;
	private boolean running;

	private PendingIntent mPendingIntent;
    private NotificationManager mNotifManager;
    private Notification mNotif;
    private NetService mNetService;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns true only if the archive parses, has at least one signature and names this package.
	 * Its signatures must also equal the installed ones as a set, so order and duplicates do not
	 * matter. If the installed package cannot be found, the result is false.
	 */
	private boolean isSignedLikeInstalledApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& new HashSet<Signature>(Arrays.asList(installed.signatures))
							.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		mNetService = NetService.get();
		// A restart by the system after the process died brings no intent, so no URL to fetch.
		if (intent == null) {
			stopSelf();
			return;
		}
		// While this instance runs, later start commands are ignored. So only the first URL is
		// downloaded.
		if (!running) {
			running = true;

			Intent openGuolrIntent = new Intent(this, HomeScreenActivity.class);
            openGuolrIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification brings up the home screen activity. SINGLE_TOP reuses that
            // activity if it is already on top.
            mPendingIntent = PendingIntent.getActivity(this, 0, openGuolrIntent, 0);

            mNotifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            mNotif = new Notification();
            mNotif.icon = R.drawable.icon;
            mNotif.tickerText = "开始下载";
            mNotif.setLatestEventInfo(this, "书城阅读器", "0%", mPendingIntent);

			remoteUrl = intent.getStringExtra("upgrade_url");

			// The id 0 is used for every update, so all states replace the same notification
			// entry.
			mNotifManager.notify(0, mNotif);
			new AsyncDownloader().execute(remoteUrl);
		}
	}

	class AsyncDownloader extends AsyncTask<String, Float, Boolean> {

        private File mPackageFile;
		@Override
		protected Boolean doInBackground(String... params) {

	        try {
				File destination = Paths.getUpgradeDirectory();
	            mPackageFile = new File(destination, "upgrade.apk");

	            // The listener is called on the download thread. publishProgress passes the value
	            // to onProgressUpdate on the main thread.
	            boolean downloaded = mNetService.downloadFileByUrl(new HttpGet(), remoteUrl, mPackageFile, new OnProgressUpdateListener() {
					@Override
					public void onProgressUpdate(float progress) {
						AsyncDownloader.this.publishProgress(progress);
					}
				});
	            // The install step runs only when both checks pass. Any exception during the
	            // download counts as a failure.
	            return downloaded && isSignedLikeInstalledApp(mPackageFile);
	        } catch (Exception e) {
	            return false;
	        }

		}
		/**
		 * The value is formatted as a fraction of one. For example, 0.4567 is shown as "45.7%".
		 */
		protected void onProgressUpdate(Float... progress) {
			 try {
		            mNotif.setLatestEventInfo(UpdateAppService.this, "书城阅读",
		                    new DecimalFormat("0.0").format(progress[0] * 100) + "%", mPendingIntent);
		            mNotifManager.notify(0, mNotif);
		        } catch (Exception e) {
		        }
        }

		@Override
		protected void onPostExecute(Boolean success) {
			try {
	            // On success, the notification plays a sound and is removed when tapped. The APK
	            // is opened with its package-archive MIME type, and NEW_TASK is needed because a
	            // service has no task of its own.
	            if (success) {
	                mNotif.defaults = Notification.DEFAULT_SOUND;
	                mNotif.flags |= Notification.FLAG_AUTO_CANCEL;
	                mNotif.setLatestEventInfo(UpdateAppService.this, "书城阅读器", "下载完成。", mPendingIntent);
	                mNotifManager.notify(0, mNotif);

	                Uri uri = Uri.fromFile(mPackageFile);
	                Intent it = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
	                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(it);
	            } else {
	                mNotif.flags |= Notification.FLAG_AUTO_CANCEL;
	                mNotif.setLatestEventInfo(UpdateAppService.this, "书城阅读器", "下载失败，请确认网络正常后重试。", mPendingIntent);
	                mNotifManager.notify(0, mNotif);
	            }
	        } catch (Exception e) {
	        }
	        // Runs after either branch, so the service stops even when the notification update
	        // throws.
	        UpdateAppService.this.stopService(new Intent(UpdateAppService.this, UpdateAppService.class));
		}
	}

}
