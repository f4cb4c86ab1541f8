/*
 * Small shared helpers for relative time text, hiding the keyboard, starting a view animation and
 * dip-to-pixel conversion.
 */
package cn.weldavo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MiscUtil {

	private final static ThreadLocal<StringBuilder> threadSafeStrBuilder = 
			new ThreadLocal<StringBuilder>();
	public final static SimpleDateFormat dfDateTime = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Returns the calling thread's single builder after emptying it, so text from an earlier call
	 * on that thread is lost; copy it before calling again.
	 */
	public static StringBuilder getThreadSafeStringBuilder(){
		StringBuilder sb = threadSafeStrBuilder.get();
		if (sb == null) {
			sb = new StringBuilder();
			threadSafeStrBuilder.set(sb);
		}
		sb.setLength(0);
		return sb;
	}
	
	/**
	 * Input must match dfDateTime. Under an hour old gives whole minutes, under a day gives whole
	 * hours, and anything older gives the first 10 characters, which is the date. For example, 90
	 * minutes ago fails the hour test, passes the day test and gives 5400000/3600000 = 1 hour.
	 * Unparsable input returns s unchanged.
	 */
	public static CharSequence formatDateTime(String s){
		try {
			Calendar time = Calendar.getInstance();
			time.setTime(dfDateTime.parse(s));
			Calendar now = Calendar.getInstance();
			now.setTime(new Date());

			time.add(Calendar.HOUR, 1);
			if(time.after(now)){
				time.add(Calendar.HOUR, -1);
				return getThreadSafeStringBuilder().append((now.getTimeInMillis() - time.getTimeInMillis()) / 60000).append("分钟前");
			}
			
			time.add(Calendar.HOUR, 23);
			if(time.after(now)){
				time.add(Calendar.HOUR, -24);
				return getThreadSafeStringBuilder().append((now.getTimeInMillis() - time.getTimeInMillis()) / 3600000).append("小时前");
			}
			
			return s.subSequence(0,10);	
		} catch (Exception e) {}
		return s;
	}
	
	/**
	 * 隐藏软键盘
	 */
	public static boolean hideKeyboard(Activity ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		View curFocus = ctx.getCurrentFocus();
		if(curFocus != null) { 
			return imm.hideSoftInputFromWindow(curFocus.getWindowToken(),
					0);
		}
		return false;
	}
	
	public static void animate(View view,Animation anim, int visibility){
		view.setVisibility(visibility);
		view.setAnimation(anim);
		anim.start();
	}

	/**
	 * Adding 0.5 rounds positive results to the nearest pixel; for example, scale 1.5 and 11 dip
	 * give 16.5 + 0.5 = 17.
	 */
	public static int dipToPixel(float scale, int dip) {
		return (int) (dip * scale + 0.5f);
	}
}
