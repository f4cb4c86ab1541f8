/*
 * Contract used by MultiTouchPointCollector: fill the given float array from a MotionEvent and
 * return an int count.
 */
package cn.weldavo.android.event;

import android.view.MotionEvent;

public interface MotionEventPointCollector {

    public int collectPoints(MotionEvent event, float[] points);
}
