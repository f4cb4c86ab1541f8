package cn.weldavo.android.wifi.ftp;

import java.io.File;

/**
 * State shared by the Wi-Fi transfer screen and the FTP service.
 */
public class Globals {
	private static File chrootDir;

	/**
	 * 设置FTP服务的根目录
	 */
	public static void setChrootDir(File dir) {
		// Shared by every caller for the life of the process. It is null until the first call.
		chrootDir = dir;
	}

	public static File getChrootDir() {
		return chrootDir;
	}
}
