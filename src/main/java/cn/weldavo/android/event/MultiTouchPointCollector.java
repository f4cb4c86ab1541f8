/*
 * Copies each pointer's x and y into the array as interleaved pairs and returns how many pairs
 * were written.
 */
package cn.weldavo.android.event;

import android.view.MotionEvent;

public class MultiTouchPointCollector implements MotionEventPointCollector {

    @Override
    public int collectPoints(MotionEvent event, float[] points) {
        int index = 0, count = event.getPointerCount();
        // Caps the count at half the array length; for example, 3 pointers and an array of length
        // 5 give a count of 2, filling points[0..3].
        if(points.length / 2 < count) {
            count = points.length / 2;
        }
        for(int i = 0; i < count; i++) {
            points[index] = event.getX(i);
            points[index + 1] = event.getY(i);
            index = index + 2;
        }
        return count;
    }
}
