package cn.weldavo.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.weldavo.android.reader.R;

public class SpinningWheel extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private float mCurDegree;
	
	private float mDegreeDelta; 
	
	private Bitmap mLogoBitmap;
	
	private Bitmap mSpinningWheelBitmap;
	private Drawable mBackgroundDrawable;
	
    private boolean mRunning;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private SurfaceHolder mHolder = getHolder();
    private Thread mDrawingThread;
	
	public SpinningWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mHolder.addCallback(this);
		
		mDrawingThread = new Thread(this);
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SpinningWheel);
		mDegreeDelta = arr.getFloat(R.styleable.SpinningWheel_degreeDelta, 8.0f);
		mBackgroundDrawable = arr.getDrawable(R.styleable.SpinningWheel_background);
		Drawable logoDrawable = arr.getDrawable(R.styleable.SpinningWheel_logoDrawable);
		Drawable spinnerDrawable = arr.getDrawable(R.styleable.SpinningWheel_spinnerDrawable);
		arr.recycle();
		if (spinnerDrawable == null) {
			throw new IllegalStateException("mSpinningWheelBitmap must be set.");
		}
		// The spinner and logo drawables must be BitmapDrawables, otherwise the cast throws.
		mSpinningWheelBitmap = ((BitmapDrawable) spinnerDrawable).getBitmap();
		if (logoDrawable != null) {
		    mLogoBitmap = ((BitmapDrawable) logoDrawable).getBitmap();
		}
		
		if (mBackgroundDrawable == null) {
			mBackgroundDrawable = new ColorDrawable(Color.WHITE);
		}
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spinner bitmap's size is used whenever the spec is not exact.
		super.onMeasure(
				MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(mSpinningWheelBitmap.getWidth(), MeasureSpec.EXACTLY) : widthMeasureSpec,
				MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(mSpinningWheelBitmap.getHeight(), MeasureSpec.EXACTLY) : heightMeasureSpec);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    // A Thread can be started only once, so a recreated surface reuses the running thread, and
	    // one that ended when the view left its window is replaced.
	    if (mDrawingThread.getState() == Thread.State.TERMINATED) {
	        mDrawingThread = new Thread(this);
	    }
	    if (!mDrawingThread.isAlive()) {
			mDrawingThread.start();
		}
		// wakes the drawing thread so it starts spinning
		mDrawingThread.interrupt();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only stops drawing; the thread idles while the view stays attached.
		mRunning = false;
	}
	
	private void doDraw(Canvas canvas) {
		// Clears the previous frame first, since a surface canvas keeps old contents.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
		mBackgroundDrawable.draw(canvas);
		
		if (mLogoBitmap != null) {
			canvas.drawBitmap(mLogoBitmap, 0, 0, mPaint);
		}
		
		// Degrees grow without wrapping; each frame turns mDegreeDelta further, 8 by default.
		mCurDegree += mDegreeDelta;
		canvas.rotate(mCurDegree, getWidth() / 2, getHeight() / 2);
		
		canvas.drawBitmap(mSpinningWheelBitmap, 0, 0, mPaint);
	}

	@Override
	public void run() {
		// Switches between idling and drawing while the view is attached to a window; ends within
		// one idle sleep after it leaves.
		while (isAttachedToWindow()) {
			if (!mRunning) {
				// idle until interrupted, which resumes drawing
				try {
					// Sleep length only bounds how often the flag is rechecked; an interrupt from
					// surfaceCreated or onVisibilityChanged ends it early and sets mRunning.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					mRunning = true;
				}
				continue;
			}
			
			// lockCanvas returns null while the surface is unavailable, so drawing stops until the
			// next wake (an interrupt left from while drawing woke it for nothing).
			Canvas canvas = mHolder.lockCanvas();
			if (canvas != null) {
				doDraw(canvas);
				mHolder.unlockCanvasAndPost(canvas);
			} else {
				mRunning = false;
			}
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if (visibility == View.VISIBLE) {
			mDrawingThread.interrupt();
		} else {
			mRunning = false;
		}
	}
	
	public void setLogoBitmap(Bitmap bitmap) {
		this.mLogoBitmap = bitmap;
	}
	
	/**
	 * Read by onMeasure and the drawing thread; no layout is requested here.
	 */
	public void setSpinningWheelBitmap(Bitmap bitmap) {
		this.mSpinningWheelBitmap = bitmap;
	}
	
	public void setDegreeDelta(float degreeDelta) {
		mDegreeDelta = degreeDelta;
	}
	
	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		mBackgroundDrawable = drawable;
	}
}
