/*
 * Reads telephony details through one TelephonyManager. The first call fetches it from whichever
 * Activity or Application it is given, and a static field keeps it for every later call. The class
 * also classifies the SIM by subscriber ID prefix and can end the app's own process.
 */
package cn.weldavo.android.utils;

import android.app.Activity;
import android.app.Application;
import android.telephony.TelephonyManager;

public class SysUtils {
	static TelephonyManager phoneMg;
	
    static public int SIM_NUKNOW = 0;
    static public int SIM_CHINA_MOBILE = 1;
    static public int SIM_CHINA_UNICOM = 2;
    static public int SIM_CHINA_TELCOM = 3;
	
	public static String getIMEI(Activity ac) {
		if (phoneMg == null) {
			phoneMg = (TelephonyManager) ac.getSystemService(ac.TELEPHONY_SERVICE);
		}

		// null without an IMEI (a tablet, the host); the protobuf setters the callers pass it to refuse null
		String imei = phoneMg.getDeviceId();
		return imei != null ? imei : "";
	}
	
	public static String getNetworkOperator(Activity ac) {
		if (phoneMg == null) {
			phoneMg = (TelephonyManager) ac.getSystemService(ac.TELEPHONY_SERVICE);
		}

		return phoneMg.getNetworkOperator();
	}
	
	public static String getNetworkOperatorName(Activity ac) {
		if (phoneMg == null) {
			phoneMg = (TelephonyManager) ac.getSystemService(ac.TELEPHONY_SERVICE);
		}

		return phoneMg.getNetworkOperatorName();
	}
	public static String getIMEI(Application app){
		if(phoneMg==null)phoneMg=(TelephonyManager)app.getSystemService(app.TELEPHONY_SERVICE);
		String imei = phoneMg.getDeviceId();
		// Maps a missing ID to "", the same as the Activity overload above.
		return imei != null ? imei : "";
	}
	
	public static int getSimCardType(Application app) {
		// Stays SIM_NUKNOW when the subscriber ID is null or starts with none of the four listed
		// prefixes.
		int SIM_TYPE = SIM_NUKNOW;
		if(phoneMg==null)phoneMg=(TelephonyManager)app.getSystemService(app.TELEPHONY_SERVICE);
		String subscriberId = phoneMg.getSubscriberId();
		if(subscriberId != null) {
		  if(subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
		        //中国移动
			  SIM_TYPE = SIM_CHINA_MOBILE;
		   }else if(subscriberId.startsWith("46001")){
		        //中国联通
			  SIM_TYPE = SIM_CHINA_UNICOM;
		   }else if(subscriberId.startsWith("46003")){
		        //中国电信
			  SIM_TYPE = SIM_CHINA_TELCOM;
		   }
		}
		return SIM_TYPE;
	}
	
	public static void killAppProcess() {
		int pid = android.os.Process.myPid();
		// Kills the current process by its own pid, so nothing after this call runs.
		android.os.Process.killProcess(pid);
	}
}
