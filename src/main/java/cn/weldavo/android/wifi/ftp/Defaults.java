package cn.weldavo.android.wifi.ftp;

/**
 * Default settings of the FTP service.
 */
public class Defaults {
	// FTP服务监听的端口
	public static int portNumber = 2121;
}
