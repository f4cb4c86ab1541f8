/*
 * Resolves the app's folders on external storage, all under an "mbook" folder. Each File getter
 * appends a fixed subfolder name to cardDirectory(), creates the folder with mkdirs() if it does
 * not exist yet, and returns it. Each matching *Path getter calls its File getter and adds a
 * trailing separator, so callers can append a file name directly. Because folders are created on
 * demand, every getter call checks the filesystem. The mkdirs() result is not checked, so a
 * returned folder may still be absent.
 */
package cn.weldavo.android.utils;

import android.os.Environment;

import java.io.File;

public abstract class Paths {

	/**
	 * Returns the root with a trailing slash, so subfolder names are concatenated without adding a
	 * separator. This method does not create the root itself; the root is created as a parent
	 * whenever a getter below runs mkdirs().
	 */
	public static String cardDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/mbook/";
	}
	
	public static File getDownloadingDirectory() {
		File ret = new File(cardDirectory() + "downloading");
		if (!ret.exists())
			ret.mkdirs();
		return ret;
	}
	
	public static String getDownloadingDirectoryPath() {
		// File.getPath() drops the trailing slash, so File.separatorChar is added back; for
		// example ".../mbook/downloading" becomes ".../mbook/downloading/".
		return getDownloadingDirectory().getPath() + File.separatorChar;
	}
	
	public static File getCoversDirectory() {
		File ret = new File(cardDirectory() + "covers");
		if (!ret.exists())
			ret.mkdirs();
		return ret;
	}
	
	public static String getCoversDirectoryPath() {
		return getCoversDirectory().getPath() + File.separatorChar;
	}
	
	public static File getUpgradeDirectory() {
		File ret = new File(cardDirectory() + "upgrade");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getUpgradeDirectoryPath() {
		return getUpgradeDirectory().getPath() + File.separatorChar;
	}
	
	public static File getCacheDirectory() {
		File ret = new File(cardDirectory() + ".cache");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getCacheDirectoryPath() {
		return getCacheDirectory().getPath() + File.separatorChar;
	}
	
	/**
	 * Nests one folder per book under the cache folder; for example, bookId 42 gives
	 * <storage>/mbook/.cache/42, and mkdirs() also creates .cache if it is missing.
	 */
	public static File getCacheDirectorySubFolder(int bookId) {
		File ret = new File(getCacheDirectoryPath() + bookId);
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getCacheDirectorySubFolderPath(int bookId) {
		return getCacheDirectorySubFolder(bookId).getPath() + File.separatorChar;
	}
	
	public static File getFontsDirectory() {
		File ret = new File(cardDirectory() + "fonts");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getFontsDirectoryPath() {
		return getFontsDirectory().getPath() + File.separatorChar;
	}
	
	public static File getDataDirectory() {
		File ret = new File(cardDirectory() + "data");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getDataDirectoryPath() {
		return getDataDirectory().getPath() + File.separatorChar;
	}
	
	/**
	 * wiFi上传下载目录
	 */
	public static File getWifiBookDirectory() {
		File ret = new File(cardDirectory() + "WiFiBook");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	/**
	 * 头像图片存放的目录
	 */
	public static File getHeadPortraitDirectory() {
		File ret = new File(cardDirectory() + "headPortrait");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getWifiBookDirectoryPath() {
		return getWifiBookDirectory().getPath() + File.separatorChar;
	}
	
	public static File getVoiceCommentDirectory() {
		File ret = new File(cardDirectory() + "voice");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getVoiceCommentDirectoryPath() {
		return getVoiceCommentDirectory().getPath() + File.separatorChar;
	}
	
	public static File getHeadCoverDirectory() {
		File ret = new File(cardDirectory()+"headCover");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;	
	}
	
	public static String getHeadCoverDirectoryPath() {
		return getHeadCoverDirectory().getPath() + File.separatorChar;
	}
	
	public static File getFrCoversDirectory() {
		File ret = new File(cardDirectory() + "fr_covers");
		if (!ret.exists())
			ret.mkdirs();
		return ret;
	}
	
	public static String getFrCoversDirectoryPath() {
		return getFrCoversDirectory().getPath() + File.separatorChar;
	}
	
	public static File getMBKCacheDirectory() {
		File ret = new File(cardDirectory() + ".mbk_cache");
		if (!ret.exists()) {
			ret.mkdirs();
		}
		return ret;
	}
	
	public static String getMBKCacheDirectoryPath() {
		return getMBKCacheDirectory().getPath() + File.separatorChar;
	}
	
}
