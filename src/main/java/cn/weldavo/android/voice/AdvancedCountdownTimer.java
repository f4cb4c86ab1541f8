package cn.weldavo.android.voice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown that can be re-armed: reset() starts it again from the full time, cancle() stops it.
 * onTick and onFinish run on the main thread, so they may touch views. The first tick comes at
 * once when it starts; percent is the share of the time already gone (0 to 100).
 */
public abstract class AdvancedCountdownTimer {

	private static final int MSG_TICK = 1;

	private final long mMillisInFuture;
	private final long mCountdownInterval;
	private long mStopTimeInFuture;
	/**
	 * Starts cancelled, so nothing ticks until reset().
	 */
	private boolean mCancelled = true;

	public AdvancedCountdownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished, int percent);

	public abstract void onFinish();

	/**
	 * Re-arms the timer with the full time and starts counting down.
	 */
	public synchronized void reset() {
		// Drops any pending tick, so a reset during a countdown does not start a second chain of
		// ticks.
		mHandler.removeMessages(MSG_TICK);
		mCancelled = false;
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.sendEmptyMessage(MSG_TICK);
	}

	public synchronized void cancle() {
		mCancelled = true;
		mHandler.removeMessages(MSG_TICK);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (AdvancedCountdownTimer.this) {
				if (mCancelled) {
					return;
				}
				long left = mStopTimeInFuture - SystemClock.elapsedRealtime();
				if (left <= 0) {
					mCancelled = true;
					onFinish();
					return;
				}
				long tickStart = SystemClock.elapsedRealtime();
				// Example: 10000 ms in all with 2500 ms left gives 75. A zero duration finishes on
				// the first message, before this division.
				onTick(left, (int) ((mMillisInFuture - left) * 100 / mMillisInFuture));
				// The next tick keeps to the interval, less the time this tick took, and comes no
				// later than the end.
				long delay = Math.min(left, mCountdownInterval) - (SystemClock.elapsedRealtime() - tickStart);
				// onTick may have called cancle(), which must not be undone here.
				if (!mCancelled) {
					sendEmptyMessageDelayed(MSG_TICK, Math.max(delay, 0));
				}
			}
		}
	};
}
