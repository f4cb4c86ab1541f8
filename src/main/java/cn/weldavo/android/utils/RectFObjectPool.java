/*
 * Recycles RectF objects through one lazily created pool. getObject() pops a RectF and clears it
 * with setEmpty(), or allocates a new one when the pool is empty. freeObject() returns a RectF to
 * the pool, which holds at most 100 and drops the rest.
 */
package cn.weldavo.android.utils;

import android.graphics.RectF;

import java.util.Stack;

public class RectFObjectPool {
	private static RectFObjectPool instance = null;
	private Byte readLock = 0;
	private Stack<RectF> pool = new Stack<RectF>();
	private int maxSize;

	private RectFObjectPool(int maxSize) {
		this.maxSize = maxSize;
	}

	public static RectF getObject() {
		if (instance == null)
			instance = new RectFObjectPool(100);
		synchronized (instance.readLock) {
			if (instance.pool.size() > 0) {
				RectF object = instance.pool.pop();
				object.setEmpty();
				return object;
			}
		}
		return new RectF();
	}

	public synchronized static void freeObject(RectF object) {
		if (instance == null)
			instance = new RectFObjectPool(100);
		if (instance.pool.size() < instance.maxSize) {
			instance.pool.push(object);
		}
	}
}
