/*
 * Shows the state of the WiFi file-transfer (FTP) server and starts or stops FTPServerService as
 * WiFi turns on or off. onCreate requires mounted external storage and a readable root directory,
 * which comes from the CHROOTDIR extra or was set earlier in Globals; otherwise it shows a toast
 * and finishes. onStart registers the UI handler with UiUpdater and a WiFi-state receiver. A
 * WiFi-enabled broadcast leads to startFtpService, which polls for a WiFi connection with growing
 * delays before starting the service. onDestroy stops the service and unregisters both, using the
 * same checks as onCreate.
 */
package cn.weldavo.android.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.wifi.ftp.Defaults;
import cn.weldavo.android.wifi.ftp.Globals;
import cn.weldavo.android.wifi.ftp.UiUpdater;

import java.io.File;
import java.net.InetAddress;

/**
 * FTP服务器管理
 *
 */
public class ServerControlActivity extends BaseActivity {

    private TextView txtIpAddress;
    private LinearLayout lotConnected;
    private LinearLayout lotNotConnected;
	/**
	 * The storage state is read once, when the object is built, and reused in onDestroy, so both
	 * use the same value.
	 */
	String storageState = Environment.getExternalStorageState();
    /*
     * activity intent extra key for storing the chroot dir
     */
    static public final String CHROOTDIR = "chrootDir";
    // handler for ui updates
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 refreshes the status text. Removing other queued 0 messages collapses a
            // burst of updates into a single refresh.
            switch (msg.what) {
            case 0:
                updateServiceState();
                removeMessages(0);
                break;
            case 1:
                removeMessages(1);
                break;
            }
        }
    };

    /*
     * BroadcastReceiver to receive wifi state change notifications
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            onWifiStateChanged();
        }

    };

    /**
     * Called upon creation of the activity. Sets up the main view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without mounted storage the server has nothing to share, so the screen closes before any
        // view or receiver is set up.
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
        	this.getMBookApplication().showToastMsg("SD卡不可用，无法开启WiFi文件传输");
        	finish();
        	return;
        }
        
        Intent i = getIntent();
        String rootDir = i.getStringExtra(CHROOTDIR);
        // An unreadable directory is ignored silently, so a root set earlier in Globals can still
        // be used.
        if (rootDir != null && StringUtil.isNotBlank(rootDir)) {
            final File file = new File(rootDir);
            if (file.canRead()) {
                Globals.setChrootDir(file);
            }
        }

        // Quit if no chroot dir is set
        if (Globals.getChrootDir() == null) {
        	this.getMBookApplication().showToastMsg("未指定根目录");
            finish();
            return;
        }

        // set view
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.server_control_activity);
        txtIpAddress = (TextView) findViewById(R.id.txtIpAddress);
        lotConnected = (LinearLayout)findViewById(R.id.lotWifiServerConnected);
        lotNotConnected = (LinearLayout)findViewById(R.id.lotWifiServerNotConnected);
    }

    /**
     * Only the enabled and disabled states act; the transitional and unknown states leave the
     * screen unchanged.
     */
    public void onWifiStateChanged() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        switch (wifiMgr.getWifiState()) {
        case WifiManager.WIFI_STATE_ENABLED:
            startFtpService();
            break;
        case WifiManager.WIFI_STATE_DISABLED:
        	// Hides the "no WiFi" notice because WiFi was turned off on purpose here, not left
        	// unconnected.
        	findViewById(R.id.txtNotAvailableWifiContent).setVisibility(View.GONE);
            stopFtpService();
            break;
        case WifiManager.WIFI_STATE_DISABLING:
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            break;
        case WifiManager.WIFI_STATE_UNKNOWN:
            break;
        }

    }

    /*
     * start the ftp server
     */
    //WiFi连接检查次数
    private int retryCheckCount;
    /**
     * If the service is already running, only the layouts are switched.
     */
    private void startFtpService() {
    	lotConnected.setVisibility(View.VISIBLE);
    	lotNotConnected.setVisibility(View.GONE);
        if (!FTPServerService.isRunning()) {
        	retryCheckCount = 0;
            txtIpAddress.setText("正在获取地址...");
            // 等待WiFi连接后启动服务，超过重试次数则放弃
            Handler waitNetworkHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                	// Stops polling once the screen is closing, so a service is not started that
                	// this screen would never stop.
                	if (isFinishing()) {
                		return; // the screen has quit: nothing would stop the service started here
                	}
                	if (getWifiConnected()) {
                		Context context =  getApplicationContext();
                        Intent intent = new Intent(context, FTPServerService.class);
                        context.startService(intent);
                        updateServiceState();
					} else {
						// getWifiConnected has just incremented the count, so failed checks 1 to
						// 20 wait 100 to 2000 ms. The 21st failure gives up, after about 21
						// seconds in total.
						int delayTime = retryCheckCount * 100;
						if (retryCheckCount > 20) {
							findViewById(R.id.txtNotAvailableWifiContent).setVisibility(View.VISIBLE);
							stopFtpService();
						} else
							sendEmptyMessageDelayed(0, delayTime);
					}
                }
            };
            waitNetworkHandler.sendEmptyMessage(0);
        }
    }
    
    /**
	 * 获取WIFI是否已经连接
	 */
	private boolean getWifiConnected() {
		// Each check counts as one retry; startFtpService's polling relies on this side effect.
		retryCheckCount++;
		ConnectivityManager connManager =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return net.isConnected();
	}

    /*
     * stop the ftp server
     */
    private void stopFtpService() {
        // The null checks let this run even when the layout has not been set.
        if (lotConnected != null)
            lotConnected.setVisibility(View.GONE);
        if (lotNotConnected != null)
            lotNotConnected.setVisibility(View.VISIBLE);
        if (FTPServerService.isRunning()) {
    		Context context = getApplicationContext();
            Intent intent = new Intent(context, FTPServerService.class);
            context.stopService(intent);
        }
    }

    /*
     * updates the state of the service in the UI (running or not)
     */
    private void updateServiceState() {
        // A running service with no WiFi address is reported as a startup error.
        if (FTPServerService.isRunning()) {
            InetAddress address = FTPServerService.getWifiIp();
            if (address != null) {
            	txtIpAddress.setText("ftp://"+address.getHostAddress() + ":" + Defaults.portNumber + "/");
            } else {
                txtIpAddress.setText("启动异常！");
            }
        } else {
        	txtIpAddress.setText("WiFi传输服务未启动");
        }
    }
    
    /**
     * 启动系统WiFi设置
     * @param view
     */
    public void gotoWifiSeting(View view) {
    	Intent wifiSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(wifiSetting);
	}
    
    public void quit(View view) {
    	finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        UiUpdater.registerClient(handler);
        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so the current WiFi state is delivered
        // right after registration and starts the server flow.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// These are the onCreate conditions: only when they held did setup run, so only then are
    	// the service stopped and the receiver and handler unregistered.
    	if (storageState.equals(Environment.MEDIA_MOUNTED) && Globals.getChrootDir() != null) {
    		stopFtpService();
            unregisterReceiver(wifiReceiver);
    		UiUpdater.unregisterClient(handler);
    	}
    }

}
