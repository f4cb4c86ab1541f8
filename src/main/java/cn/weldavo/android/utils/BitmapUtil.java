package cn.weldavo.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

/**
 * Decodes images sampled down so that large files fit the view and memory.
 */
public class BitmapUtil {

	/**
	 * Decodes an image file, sampled down to the size of target when target is known and measured.
	 * Returns null when the file is missing or is no image. Call it off the UI thread.
	 */
	public static Bitmap loadBitmapInFile(String path, ImageView target) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixel memory.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Before layout the view measures 0 by 0, and the sample size then stays 1.
		if (target != null) {
			opts.inSampleSize = calculateInSampleSize(opts, target.getWidth(), target.getHeight());
		}
		opts.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap loadBitmapInRes(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, opts);
		opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, opts);
	}

	/**
	 * The largest power of two that keeps both sides at least as big as asked; 1 when a size is
	 * not known.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// E.g. 1600x1200 for 400x300: 2 gives 800x600, 4 gives 400x300, and 8 would give
			// 200x150, which is too small, so 4.
			while (opts.outWidth / (sampleSize * 2) >= reqWidth
					&& opts.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
