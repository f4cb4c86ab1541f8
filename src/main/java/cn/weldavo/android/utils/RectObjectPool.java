package cn.weldavo.android.utils;

import android.graphics.Rect;

import java.util.Stack;

/**
 * A shared pool of Rect objects that holds at most 100 spare instances, the Rect twin of
 * RectFObjectPool.
 */
public class RectObjectPool {
	private static RectObjectPool instance = null;
	private Stack<Rect> pool = new Stack<Rect>();
	private int maxSize;

	private RectObjectPool(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * The instance is created lazily under the class lock. A pooled Rect is cleared, so callers
	 * always get an empty one.
	 */
	public synchronized static Rect getObject() {
		if (instance == null)
			instance = new RectObjectPool(100);
		if (instance.pool.size() > 0) {
			Rect object = instance.pool.pop();
			object.setEmpty();
			return object;
		}
		return new Rect();
	}

	public synchronized static void freeObject(Rect object) {
		if (instance == null)
			instance = new RectObjectPool(100);
		// Once 100 spares are held, a freed Rect is simply dropped. Either way the caller must
		// stop using it after freeing.
		if (instance.pool.size() < instance.maxSize) {
			instance.pool.push(object);
		}
	}
}
