/*
 * Holds application-wide shared state for the reader. On creation it initialises the database
 * access object and the network service, then builds the main handler, three task executors and
 * the download service, and registers a receiver that refreshes network info on every connectivity
 * broadcast. Other components reach this object for those services, the logged-in user, one reused
 * toast and a bookshelf refresh hook. Each settings group is read lazily from one private
 * SharedPreferences file and cached in a field, so later calls return the cached object.
 * persistReadingSettings writes back the cached reading settings, so getReadingSetting must have
 * run before it.
 */
package cn.weldavo.android.reader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.download.DownloadBookService;
import cn.weldavo.android.event.MainHandler;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.Settings;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class MbookReaderApplication extends Application {
	/**
	 * -1 marks the version as not yet read; getVersion fills it from the package version code on
	 * first use.
	 */
	private float version = -1f;
	/**
	 * 0 marks the package id as not yet parsed from resources.
	 */
	private int pkgId = 0;
	
	private MainHandler mMainHandler;
	private Toast mToast;
	
	private MbookCmreadProtobuf.UserInfo.Builder user;//登录的用户，null表示没有登录
		
    public long mLastCommentInReadingBoardTimestamp;//最近一次点评的时间戳
	public String mLastCommentText;//最近一次点评的文本
	
	/**
	 * Created in onCreate with initial capacity 1; getActivityList returns this list itself, so
	 * callers add and remove entries directly.
	 */
	private List<Activity> mActivityList;
	
	private int sdkLevel;
	
	private DownloadBookService downloadBookService;//图书下载服务
	/**
	 * Only one handler is kept; calling setBookShelfRefreshHandler again replaces the earlier one.
	 */
	private Handler bookShelfHandler;//书架消息处理器
	private boolean downloadManegerIsShow = false;//下载管理是不是在展示
	
	private TaskExecutor loadingDataTaskExecutor;//数据加载线程池
	private TaskExecutor loadingImgTaskExecutor;//图片加载线程池
	private TaskExecutor downloadTaskExecutor;//图书下载业务管理
	
	//内部持久化的设置
	public static final String PREFS_NAME = "MBookRreaderSetting";//配置文件的文件名
	private Settings.SysSetting sysSetting;//系统设置
	private Settings.MemberSetting memberSetting;//会员设置
	private Settings.ReadingSetting readingSetting;//阅读设置
	private Settings.BookshelfSetting bookshelfSetting;//书架设置
	private Settings.OnlineSetting onlineSetting;//在线设置
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		MbookAppDAO.init(this);
		// getPkgId parses the id from resources on this first call and caches it for later
		// callers.
		NetService.init(getPkgId(), this);
		
		mMainHandler = new MainHandler();
		
		mActivityList = new ArrayList<Activity>(1);
		
		// Build.VERSION.SDK is a string, so it is parsed into an int once here.
		sdkLevel = Integer.parseInt(Build.VERSION.SDK);
		
		downloadBookService = new DownloadBookService(this);
		
		//初始化线程池
		loadingDataTaskExecutor = new TaskExecutor(10);
		loadingImgTaskExecutor = new TaskExecutor(3);
		downloadTaskExecutor = new TaskExecutor(5);
		
		//监听网络状态
		registerReceiver(new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each connectivity-change broadcast makes NetService re-read the network state
				// using the receiving context.
				NetService.get().updateNetworkInfo(context);
			}
		}, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		
		WebView.enablePlatformNotifications();
	}
	
	public MainHandler getMainHandler(){
		return mMainHandler;
	}
	
	public List<Activity> getActivityList(){
		return mActivityList;
	}
	
	public int getPkgId(){
		// R.string.pkg_id must hold a decimal integer or parseInt throws; a value that parses to 0
		// is parsed again on every call, because 0 is the unset marker.
		if(pkgId == 0){
			pkgId = Integer.parseInt(getResources().getString(R.string.pkg_id));
		}
		return pkgId;
	}
	
	public float getVersion(){
		// Example: a versionCode of 12 gives 12.0f and later calls skip the lookup; if the lookup
		// throws, version stays -1 and the next call tries again.
		if(version == -1f){
			try{
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pi.versionCode;
			}
			catch(Exception e){
			}
		}
		return version;
	}
	
	public int getSDKLevel(){
		return sdkLevel;
	}
	
	public void setBookShelfRefreshHandler(Handler handler){
		bookShelfHandler = handler;
	}
	
	public void sendBookShelfRefreshMessage(){
		// With no handler registered the refresh request is dropped; otherwise an empty message
		// with what 0 is sent.
		if(bookShelfHandler != null){
			bookShelfHandler.sendEmptyMessage(0);
		}
	}
	
	public void showToastMsg(CharSequence msg){
		// One toast is reused: cancelling the shown one lets the new text replace it at once
		// instead of queueing behind it. The first call creates it centred with short duration.
		if(mToast != null){
			mToast.cancel();
		}
		else{
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
		mToast.setText(msg);
		mToast.show();
	}
	
	public TaskExecutor getLoadingDataTaskExecutor(){
		return loadingDataTaskExecutor;
	}
	
	public TaskExecutor getLoadingImgTaskExecutor(){
		return loadingImgTaskExecutor;
	}

	public TaskExecutor getDownloadTaskExecutor(){
		return downloadTaskExecutor;
	}
		
	public int getUserNo(){
		// 0 stands for no logged-in user.
		return (user != null) ? user.getUserNo() : 0;
	}
	
	public MbookCmreadProtobuf.UserInfo.Builder getUserInfo(){
		return user;
	}
	
	public void setUser(MbookCmreadProtobuf.UserInfo.Builder user){
		this.user = user;
	}

	public boolean isDownloadManegerIsShow() {
		return downloadManegerIsShow;
	}

	public void setDownloadManegerIsShow(boolean downloadManegerIsShow) {
		this.downloadManegerIsShow = downloadManegerIsShow;
	}

	public void setDownloadTaskExecutor(TaskExecutor downloadTaskExecutor) {
		this.downloadTaskExecutor = downloadTaskExecutor;
	}

	public DownloadBookService getDownloadBookService() {
		return downloadBookService;
	}

	public void setDownloadBookService(DownloadBookService downloadBookService) {
		this.downloadBookService = downloadBookService;
	}
	
	public SharedPreferences getSharedPreferences(){
		// Every settings getter and put method below reads or writes this one file in private
		// mode.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	public Settings.SysSetting getSysSetting(){
		// Read only once; later calls return the cached object even if a put method has since
		// changed the stored values.
		if(sysSetting == null){
			SharedPreferences sharedPre = getSharedPreferences();
			
			sysSetting = new Settings.SysSetting();
			sysSetting.versionUpdateChecking = sharedPre.getBoolean("versionChecking", true);
			
			sysSetting.enchiridion = sharedPre.getBoolean("enchiridion", true);
			
			sysSetting.check_in = sharedPre.getBoolean("check_in", true);
			
			sysSetting.welcomeAnimation = sharedPre.getBoolean("welcome_animation", true);
			
			sysSetting.appsEncryptPasswd = sharedPre.getString("appsEncryptPasswd", null);
			
			sysSetting.init_data = sharedPre.getBoolean("init_data", true);
			
			sysSetting.msg_push = sharedPre.getBoolean("msg_push", true);
		}
		
		return sysSetting;
	}
	
	public Settings.OnlineSetting getOnlineSetting(){
		// Update timestamps default to 0 when never stored, and the two string fields default to
		// empty.
		if(onlineSetting == null){
			SharedPreferences sharedPre = getSharedPreferences();
			
			onlineSetting = new Settings.OnlineSetting();
			
			onlineSetting.updateNoticeListTime = sharedPre.getLong("updateNoticeListTime", 0);
			
			onlineSetting.updateMonthlyListTime = sharedPre.getLong("updateMonthlyListTime", 0);
			
			onlineSetting.updateSortTime = sharedPre.getLong("updateSortTime", 0);
			
			onlineSetting.updateRecommendTime = sharedPre.getLong("updateRecommendTime", 0);
			
			onlineSetting.updateHotkeyTime = sharedPre.getLong("updateHotkeyTime", 0);
			
			onlineSetting.updateAchievementTime = sharedPre.getLong("updateAchievementTime", 0);
			
			onlineSetting.last_notice_time = sharedPre.getString("last_notice_time", "");
			
			onlineSetting.HotKeyword = sharedPre.getString("HotKeyword", "");
		}
		return onlineSetting;
	}
	
	public Settings.BookshelfSetting getBookshelfSetting(){
		if(bookshelfSetting == null){
			SharedPreferences sharedPre = getSharedPreferences();
			
			bookshelfSetting = new Settings.BookshelfSetting();
			
			// Defaults: covers are loaded, books are ordered by "create_time", style mode is 1.
			bookshelfSetting.bookCoverLoading = sharedPre.getBoolean("bookshelfLoadCover", true);
			
			bookshelfSetting.sequenceMode = sharedPre.getString("bookshelfSequenceMode", "create_time");
			
			bookshelfSetting.styleMode = sharedPre.getInt("bookshelfStyleMode", 1);
		}
		return bookshelfSetting;
	}
	
	public Settings.ReadingSetting getReadingSetting(){
		if(readingSetting == null){
			SharedPreferences sharedPre = getSharedPreferences();
			
			readingSetting = new Settings.ReadingSetting();
			
			readingSetting.turnReadingPageEffect = sharedPre.getBoolean("turnReadingPageEffect", true);
			
			readingSetting.customizeFontName = sharedPre.getString("customize_font_name", "");
			
			// Default text size, line spacing and paragraph spacing come from dimension resources
			// in pixels, so they differ with screen density until a user value is stored.
			readingSetting.textSize = sharedPre.getInt("textSize", getResources().getDimensionPixelSize(R.dimen.reading_board_default_text_size));
		
			readingSetting.colorSchemeIndex = sharedPre.getInt("colorSchemeIndex", 0);
		
			readingSetting.brightness = sharedPre.getFloat("brightness", 0.4f);
		
			readingSetting.autoScrollSpeed = sharedPre.getInt("autoScrollSpeed", 100);
			
			readingSetting.autoScrollSpeedPixels = sharedPre.getInt("autoScrollSpeedPixels", 2);
		
			readingSetting.isNightMode = sharedPre.getBoolean("isNightMode", false);
			
			// On first run the key is absent, so showReadingGuide is left untouched and
			// currentNeedShowReadingGuide is set to request the guide this session.
			if(sharedPre.contains("showReadingGuide")){
				readingSetting.showReadingGuide = sharedPre.getBoolean("showReadingGuide", false);
			}
			else{
				readingSetting.currentNeedShowReadingGuide = true;
			}
			
			readingSetting.screenOrientaion = sharedPre.getInt("screenOrientaion", 1);
			
			readingSetting.lockScreenBright = sharedPre.getBoolean("lockScreenBright", false);
			
			readingSetting.chapterPreloadQuantify = sharedPre.getInt("chapterPreloadQuantify", 10);
			
			readingSetting.lineSpacing = sharedPre.getInt("lineSpacing", getResources().getDimensionPixelSize(R.dimen.reading_board_line_spacing));
			
			readingSetting.paragraphSpacing = sharedPre.getInt("paragraphSpacing", getResources().getDimensionPixelSize(R.dimen.reading_board_paragraph_spacing));
		}
		
		return readingSetting;
	}
	
	public Settings.MemberSetting getMemberSetting(){
		if(memberSetting == null){
			SharedPreferences sharedPre = getSharedPreferences();
			
			memberSetting = new Settings.MemberSetting();
			
			memberSetting.isAutoSignIn = sharedPre.getBoolean("isAutoSignIn", false);
			
			memberSetting.saveMemberName = sharedPre.getString("saveMemberName", "");
			
			memberSetting.saveMemberPasswd = sharedPre.getString("saveMemberPasswd", "");
		}
		
		return memberSetting;
	}
	
	public void persistReadingSettings(){
		// Reads the readingSetting field directly rather than through getReadingSetting. Only
		// eight fields are written here; the font name, page effect, preload count and spacing
		// values are not.
		SharedPreferences sharedPre = getSharedPreferences();
		
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putInt("textSize", readingSetting.textSize);
		editor.putFloat("brightness", readingSetting.brightness);
		editor.putInt("colorSchemeIndex", readingSetting.colorSchemeIndex);
		editor.putInt("autoScrollSpeed", readingSetting.autoScrollSpeed);
		editor.putInt("autoScrollSpeedPixels", readingSetting.autoScrollSpeedPixels);
		editor.putBoolean("isNightMode", readingSetting.isNightMode);
		editor.putInt("screenOrientaion", readingSetting.screenOrientaion);
		editor.putBoolean("lockScreenBright", readingSetting.lockScreenBright);
		
		// Storing false the first time settings are saved makes later loads take the contains
		// branch, so the guide flag is no longer raised.
		if(!sharedPre.contains("showReadingGuide")){
			//首次进入阅读页面后，以后不再显示阅读引导信息
			editor.putBoolean("showReadingGuide", false);
		}
		
		// commit writes synchronously on the calling thread and returns once the file is written.
		editor.commit();
	}
	
	/**
	 * Each put method commits one key immediately; the cached settings objects are not touched, so
	 * a getter that already loaded its group keeps returning the old value.
	 */
	public void putIntSetting(String key, int value){
		SharedPreferences sharedPre = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void putFloatSetting(String key, float value){
		SharedPreferences sharedPre = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public void putLongSetting(String key, long value){
		SharedPreferences sharedPre = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public void putBooleanSetting(String key, boolean value){
		SharedPreferences sharedPre = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void putStringSetting(String key, String value){
		SharedPreferences sharedPre = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void appendIntSetting(String key, int value){
		SharedPreferences sharedPre = getSharedPreferences();
		// Adds the stored value, or 0 if the key is absent, to the given delta; for example,
		// stored 5 plus value 3 writes 8. A sum of 0 writes nothing, so stored 5 plus -5 leaves 5
		// in place and an absent key stays absent.
		value += sharedPre.getInt(key, 0);
		if(value != 0){
			SharedPreferences.Editor editor = sharedPre.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}
	
	public int getIntSetting(String key){
		SharedPreferences sharedPre = getSharedPreferences();
		// A missing key reads as 0, the same starting value appendIntSetting uses.
		return sharedPre.getInt(key, 0);
	}
}
