/*
 * A scrollable grid view that lays out added items (icon, text or both) in a fixed number of
 * columns and renders them once into an offscreen bitmap. Rendering is deferred: the first onDraw,
 * or the first after a width change resets mInitialized, runs init, which sizes the bitmaps,
 * paints the background and every cell, and restores any selection rect. Each later onDraw only
 * copies the background and a view-high window of the item bitmap at mScrolledY, with hooks around
 * it for highlighting. Touches pass through a GestureDetector whose inner listener hit-tests cells
 * and reports down, up, move and fling to an OnKGridViewClickListener. The same listener moves
 * mScrolledY directly on drag and through a Scroller on fling, which computeScroll then reads.
 */
package cn.weldavo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.RectObjectPool;

public class KGridView extends View {

	/**
	 * Keys come from mItemIndex in addItem, so they run 0..count-1 in add order; drawItems relies
	 * on this when it passes its loop position to getItem.
	 */
	protected SparseArray<KGridItem> mItems = new SparseArray<KGridItem>();

	/**
	 * Holds every cell at full content height, or at view height when the item height is derived;
	 * onDraw copies a vertical window of it.
	 */
	protected Bitmap mItemsBitmap;
	protected Bitmap mBackgroundBitmap;

	/**
	 * Used as a divisor in layout and hit testing, so a zero column count would throw
	 * ArithmeticException.
	 */
	protected byte mColumnCount;
	/**
	 * Pixel gap between icon bottom and text top; the byte cast wraps values above 127.
	 */
	protected byte mIconTextMargin;
	/**
	 * Zero means init derives the height from the view height so all rows fit without scrolling.
	 */
	protected int mItemHeight;
	protected int mItemWidth;
	
	protected float mItemMarginLeft;
	protected float mItemMarginTop;
	protected float mItemMarginRight;
	protected float mItemMarginBottom;

	protected Paint mPaint = new Paint();
	/**
	 * Count of items added so far and the key the next addItem will use.
	 */
	protected int mItemIndex = 0;
	/**
	 * Cleared by turnGridViewRedrew so the next onDraw rebuilds both bitmaps.
	 */
	protected boolean mInitialized;
	protected int mSelectedItemIndex = -1;

	/**
	 * Clamped by onScroll to 0..mContentHeight - getHeight(); e.g. content 900 and view 600 give
	 * 0..300.
	 */
	private float mScrolledY;
	/**
	 * Stays 0 until init takes the fixed-height branch, and every scroll path is gated on it being
	 * positive.
	 */
	private int mContentHeight;
	private Scroller mScroller;
	private GestureDetector mGestureDetector;
	/**
	 * Selected cell in view coordinates, used for move, fling and up hit tests and passed to the
	 * highlight hooks.
	 */
	private Rect mSelectedRect = new Rect();

	/**
	 * 0 after a touch down, 1 while flinging toward larger offsets, 2 toward 0; computeScroll uses
	 * it to stop at the matching bound.
	 */
	public int flingDirection;

	/**
	 * Window into mItemsBitmap; onDraw changes only its top and bottom, while mDestRect stays the
	 * full view.
	 */
	private Rect mSrcRect = new Rect();
	private Rect mDestRect = new Rect();

	public KGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.KGridView);
		mColumnCount = (byte) arr.getInt(R.styleable.KGridView_columnCount, 3);
		mIconTextMargin = (byte) arr.getDimension(R.styleable.KGridView_iconTextMargin, 0);
		mItemHeight = (int) arr.getDimension(R.styleable.KGridView_itemHeight, 0);
		mItemMarginLeft = arr.getDimension(R.styleable.KGridView_itemMarginLeft, 0);
		mItemMarginTop = arr.getDimension(R.styleable.KGridView_itemMarginTop, 0);
		mItemMarginRight = arr.getDimension(R.styleable.KGridView_itemMarginRight, 0);
		mItemMarginBottom = arr.getDimension(R.styleable.KGridView_itemMarginBottom, 0);

		mPaint.setColor(arr.getColor(R.styleable.KGridView_textColor, Color.WHITE));

		// The default is passed straight to the paint, so it is 12 pixels, not scaled units.
		mPaint.setTextSize(arr.getDimension(R.styleable.KGridView_textSize, 12));

		mPaint.setFakeBoldText(arr.getBoolean(R.styleable.KGridView_textBold, false));
		mPaint.setAntiAlias(true);
		arr.recycle();

		mScroller = new Scroller(context, new DecelerateInterpolator());

		mGestureDetector = new GestureDetector(new KGridGestureListener());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// On the first layout oldw is 0 and nothing happens, because mInitialized is already
		// false; height-only changes keep the old bitmaps.
		if (oldw != 0 && w != oldw) {
			super.onSizeChanged(w, h, oldw, oldh);
			turnGridViewRedrew();
		}
	}

	protected void turnGridViewRedrew() {
		mInitialized = false;
		System.gc();
	}

	/**
	 * Rebuilds layout and bitmaps from the current view size and items; onDraw must call it before
	 * any drawing uses the bitmaps.
	 */
	private void init() {

		mInitialized = true;

		int width = getWidth();
		int height = getHeight();

		if (mBackgroundBitmap != null) {
			mBackgroundBitmap.recycle();
		}

		if (mItemsBitmap != null) {
			mItemsBitmap.recycle();
		}

		int gridItemCount = mItems.size();

		// Rows are rounded up, e.g. 7 items in 3 columns give 3 rows; the max(1, …) keeps the
		// bitmap height positive, as createBitmap rejects 0.
		if (mItemHeight > 0) {
			int rowCount = 0;
			if (gridItemCount % mColumnCount == 0) {
				rowCount = gridItemCount / mColumnCount;
			} else {
				rowCount = gridItemCount / mColumnCount + 1;
			}

			mContentHeight = mItemHeight * rowCount;

			mItemsBitmap = Bitmap.createBitmap(width, Math.max(1, mContentHeight),
					Bitmap.Config.ARGB_8888);
		} else {
			// Example: view 600 px, 7 items, 3 columns gives 3 rows of 200 px. This overwrites
			// mItemHeight, so a later init after a width change takes the fixed-height branch with
			// this value.
			if (mItems.size() % mColumnCount == 0) {
				// With no items the rows count as one, so the divisor is not 0; mColumnCount must be
				// nonzero in both branches.
				mItemHeight = height / Math.max(1, mItems.size() / mColumnCount);
			} else {
				mItemHeight = height / (mItems.size() / mColumnCount + 1);
			}
			mItemsBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
		}

		// width / mColumnCount is integer division, so 1000 px over 3 columns gives 333 and the
		// last pixel column is never part of a cell.
		mItemWidth = (int) Math.ceil(width / mColumnCount);

		mBackgroundBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// New bitmaps are cleared so cells that hooks leave unpainted stay transparent.
		mItemsBitmap.eraseColor(Color.TRANSPARENT);
		mBackgroundBitmap.eraseColor(Color.TRANSPARENT);

		mSrcRect.set(0, 0, width, height);
		mDestRect.set(0, 0, width, height);

		// One canvas draws the background first and is then retargeted to the item bitmap.
		Canvas tmpCanvas = new Canvas(mBackgroundBitmap);
		drawBackground(tmpCanvas, mPaint, mSrcRect);
		tmpCanvas.setBitmap(mItemsBitmap);
		drawItems(tmpCanvas);

		// 计算选中的矩形区域
		if (mSelectedItemIndex != -1) {
			// selectItem only computes the rect once initialized, so a selection made before
			// layout gets its rect here.
			manuallyComputeSelectedRect();
		}
	}

	/**
	 * 手工计算矩形区域
	 */
	private void manuallyComputeSelectedRect() {
		// computes column and row index corresponding to this item
		int selectedColumn = mSelectedItemIndex % mColumnCount;
		// Example: index 4 with 3 columns gives column 1, row 1.
		int selectedRow = mSelectedItemIndex / mColumnCount;

		mSelectedRect.left = mItemWidth * selectedColumn + (int) mItemMarginLeft;
		mSelectedRect.right = mSelectedRect.left + mItemWidth - (int) mItemMarginLeft - (int)mItemMarginRight;
		mSelectedRect.top = mItemHeight * selectedRow + (int) mItemMarginTop;
		mSelectedRect.bottom = mSelectedRect.top + mItemHeight
				- (int) mItemMarginTop - (int) mItemMarginBottom;
	}

	/**
	 * Indices above the count of added items are ignored; no redraw is requested here.
	 */
	public void selectItem(int itemIndex) {

		if (itemIndex <= mItemIndex) {
			mSelectedItemIndex = itemIndex;

			if (mInitialized) {
				manuallyComputeSelectedRect();
			}
		}
	}

	public int getSelectedItemIndex() {
		return mSelectedItemIndex;
	}

	/**
	 * Cell i sits at column i % mColumnCount and row i / mColumnCount, inset by the margins; one
	 * pooled Rect is reused for all cells and then returned.
	 */
	protected void drawItems(Canvas canvas) {

		Rect itemRect = RectObjectPool.getObject();

		for (int i = 0; i < mItems.size(); i++) {

			itemRect.left = (i % mColumnCount) * mItemWidth + (int) mItemMarginLeft;
			itemRect.right = itemRect.left + mItemWidth - (int) mItemMarginLeft - (int) mItemMarginRight;
			itemRect.top = (i / mColumnCount) * mItemHeight + (int) mItemMarginTop;
			itemRect.bottom = itemRect.top + mItemHeight
					- (int) mItemMarginTop - (int) mItemMarginBottom;

			// The clip is saved and restored per cell, so each hook is confined to its own cell
			// and the next cell starts unclipped.
			canvas.save(Canvas.CLIP_SAVE_FLAG);

			// 把canvas绘制限制在指定区域内

			canvas.clipRect(itemRect);

			drawItemBackground(canvas, itemRect, i);

			drawItem(canvas, itemRect, i);

			canvas.restore();
		}

		RectObjectPool.freeObject(itemRect);
	}

	//手势处理，滚动，滑动时候操作相关
	private class KGridGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			// Clearing the direction lets computeScroll follow the scroller again after this
			// touch.
			flingDirection = 0;

			// A touch during a running fling only stops it and does not select or report a down.
			if (mContentHeight > 0 && mScroller.computeScrollOffset()) {
				mScroller.forceFinished(true);
			} else {
				mSelectedItemIndex = tellSelectedItemIndexAndComputeSelectedRect(
						(int) e.getX(), (int) e.getY());

				if ((mSelectedItemIndex != -1) && (listener != null)) {
					listener.onKGridViewClickDown(KGridView.this,
							mSelectedItemIndex);
				}

			}

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// Reports the item chosen on the preceding down, without checking where the finger is
			// now.
			if ((mSelectedItemIndex != -1) && (listener != null)) {
				listener.onKGridViewClickUp(KGridView.this, mSelectedItemIndex);
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// Reports the selected index while the finger stays in the selected rect, otherwise
			// -1.
			if ((mSelectedItemIndex != -1) && (listener != null)) {
				if (mSelectedRect.contains((int) e2.getX(), (int) e2.getY())) {
					listener.onKGridViewClickMove(KGridView.this,
							mSelectedItemIndex);
				} else {
					listener.onKGridViewClickMove(KGridView.this, -1);
				}
			}

			if (mContentHeight > 0) {
				if (shouldScroll(distanceY)) {
					// distanceY is the previous minus the current position, so dragging up is
					// positive and raises the offset.
					mScrolledY += distanceY;
					mScrolledY = Math.min(
							mContentHeight - getHeight(),
							Math.max(0, mScrolledY));

					invalidate();
				}
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			if ((mSelectedItemIndex != -1) && (listener != null)) {
				if (mSelectedRect.contains((int) e2.getX(), (int) e2.getY())) {
					listener.onKGridViewClickFling(KGridView.this,
							mSelectedItemIndex);
				} else {
					listener.onKGridViewClickFling(KGridView.this, -1);
				}
			}

			if (mContentHeight > 0) {
				// velocityY is positive for a downward swipe; negating it matches the sign of the
				// offset change, and a positive result sets direction 1.
				float correctedVelocityY = -velocityY;
				flingDirection = correctedVelocityY > 0 ? 1 : 2;

				if (shouldScroll(correctedVelocityY)) {
					// The scroller starts from the current offset and is bounded to the same
					// 0..max range as dragging.
					mScroller.fling(0, (int) mScrolledY, (int) velocityX,
							(int) correctedVelocityY, 0, getWidth(), 0,
							mContentHeight - getHeight());

					invalidate();
				}
			}

			return true;
		}

	}

	@Override
	public void computeScroll() {

		// Follows the scroller only while no fling direction is set or the offset has not yet
		// reached the bound in that direction.
		if ((flingDirection == 0)
				|| (flingDirection == 1 && mScrolledY < mContentHeight
						- getHeight())
				|| (flingDirection == 2 && mScrolledY > 0)) {
			if (mScroller.computeScrollOffset()) {
				mScrolledY = mScroller.getCurrY();
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Lazy rebuild: bitmaps are made here rather than in onSizeChanged.
		if (!mInitialized) {
			init();
		}

		float scrolledY = 0;

		if (mContentHeight > 0) {
			scrolledY = getScrolledY();
		}

		Rect rect = new Rect();
		getDrawingRect(rect);

		canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);

		boolean replacing = false;

		if (mSelectedItemIndex != -1) {
			replacing = highlightSelectedItemByReplacing(canvas,
					mSelectedRect, mSelectedItemIndex);

			if (!replacing) {
				preHighlightSelectedItem(canvas, mSelectedRect,
						mSelectedItemIndex);
			}
		}

		// With replacing, the selected rect is clipped out so the item bitmap does not paint over
		// what the hook drew there.
		if (replacing) {
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(mSelectedRect, Region.Op.DIFFERENCE);
		}

		// Example: offset 120 and view height 600 copy bitmap rows 120..720 onto the whole view.
		mSrcRect.top = (int) scrolledY;
		mSrcRect.bottom = mSrcRect.top + getHeight();

		canvas.drawBitmap(mItemsBitmap, mSrcRect, mDestRect, null);

		if (!replacing && mSelectedItemIndex != -1) {
			postHighlightSelectedItem(canvas, mSelectedRect, mSelectedItemIndex);
		}

		if (replacing) {
			canvas.restore();
		}

	}

	/**
	 * Returns true when the hook has drawn the selected item itself; the default leaves it to the
	 * pre and post hooks.
	 */
	protected boolean highlightSelectedItemByReplacing(Canvas canvas,
			Rect selectedRect, int selectedItemIndex) {
		return false;
	}

	private float getScrolledY() {
		return mScrolledY;
	}

	/**
	 * Drawn under the item bitmap; postHighlightSelectedItem draws over it.
	 */
	protected void preHighlightSelectedItem(Canvas canvas,
			Rect selectedRect, int selectedItemIndex) {
	}

	protected void postHighlightSelectedItem(Canvas canvas,
			Rect selectedRect, int selectedItemIndex) {
	}

	/**
	 * Centres the icon, the text, or the icon stacked over the text inside itemRect; item must be
	 * non-null for the index.
	 */
	protected void drawItem(Canvas canvas, Rect itemRect, int itemIndex) {

		KGridItem item = getItem(itemIndex);

		if (item.bitmap != null && item.text != null) {
			Rect textBoundsRect = RectObjectPool.getObject();
			Rect tmpRect = RectObjectPool.getObject();

			tmpRect.set(itemRect);

			// gets bounds of text
			mPaint.getTextBounds(item.text, 0, item.text.length(), textBoundsRect);

			Bitmap icon = item.bitmap;
			// Example: cell width 340 and icon width 96 shift the icon 122 px right.
			tmpRect.left = tmpRect.left + (tmpRect.right - tmpRect.left - icon.getWidth()) / 2;
			tmpRect.right = tmpRect.left + icon.getWidth();
			// The icon and text heights together are centred: cell 200, icon 96, text 30 give a
			// top offset of 37.
			tmpRect.top = tmpRect.top + (tmpRect.bottom - tmpRect.top
					- icon.getHeight() - (textBoundsRect.bottom - textBoundsRect.top)) / 2;
			tmpRect.bottom = tmpRect.top + icon.getHeight();

			canvas.drawBitmap(icon, null, tmpRect, mPaint);

			tmpRect.top = tmpRect.bottom + mIconTextMargin;
			tmpRect.bottom = tmpRect.top + textBoundsRect.bottom - textBoundsRect.top;
			// Text is centred in the full column width from the column's left edge, ignoring the
			// side margins.
			tmpRect.left = itemIndex % mColumnCount * mItemWidth +
					(mItemWidth - (textBoundsRect.right - textBoundsRect.left)) / 2;
			tmpRect.right = tmpRect.left + (textBoundsRect.right - textBoundsRect.left);

			// drawText takes a baseline, and the bottom of the measured text box is used as that
			// baseline.
			canvas.drawText(item.text, tmpRect.left, tmpRect.bottom, mPaint);

			RectObjectPool.freeObject(textBoundsRect);
			RectObjectPool.freeObject(tmpRect);
		} else if (item.bitmap != null) {
			Rect tmpRect = RectObjectPool.getObject();
			tmpRect.set(itemRect);

			Bitmap icon = item.bitmap;
			tmpRect.left = tmpRect.left
					+ (tmpRect.right - tmpRect.left - icon.getWidth()) / 2;
			tmpRect.right = tmpRect.left + icon.getWidth();
			tmpRect.top = tmpRect.top + (tmpRect.bottom - tmpRect.top
					- icon.getHeight()) / 2;
			tmpRect.bottom = tmpRect.top + icon.getHeight();

			canvas.drawBitmap(icon, null, tmpRect, mPaint);

			RectObjectPool.freeObject(tmpRect);
		} else if (item.text != null) {
			Rect tmpRect = RectObjectPool.getObject();
			tmpRect.set(itemRect);

			Rect textBoundsRect = RectObjectPool.getObject();
			mPaint.getTextBounds(item.text, 0, item.text.length(), textBoundsRect);
			tmpRect.left = tmpRect.left
					+ (tmpRect.right - tmpRect.left - (textBoundsRect.right - textBoundsRect.left)) / 2;
			tmpRect.right = tmpRect.left + (textBoundsRect.right - textBoundsRect.left);
			// The text box is centred on the cell's middle and raised by the paint's descent
			// before its bottom is used as the baseline.
			tmpRect.top = tmpRect.top + (tmpRect.bottom - tmpRect.top) / 2
					- ((textBoundsRect.bottom - textBoundsRect.top) / 2 + (int) mPaint.descent());
			tmpRect.bottom = tmpRect.top + (textBoundsRect.bottom - textBoundsRect.top);

			canvas.drawText(item.text, tmpRect.left, tmpRect.bottom, mPaint);

			RectObjectPool.freeObject(textBoundsRect);
			RectObjectPool.freeObject(tmpRect);
		}
	}

	/**
	 * 取出选中项，并把选中标记留在接触位置
	 * @param x 接触点的X坐标
	 * @param y 接触点的Y坐标
	 * @return 选中项的索引，未选中任何项时为-1
	 */
	private int tellSelectedItemIndexAndComputeSelectedRect(int x, int y) {
		
		int selectedItemIndex = -1;

		if (mItems.size() != 0) {
			int scrolledY = (int) getScrolledY();

			int selectedColumn = x / mItemWidth;
			int selectedRow = (scrolledY + y) / mItemHeight;

			selectedItemIndex = selectedColumn
					+ (mColumnCount * selectedRow);

			//把选中标记留在接触处
			mSelectedRect.left = mItemWidth * selectedColumn + (int) mItemMarginLeft;
			mSelectedRect.right = mSelectedRect.left + mItemWidth - (int) mItemMarginLeft
					- (int) mItemMarginRight;
			mSelectedRect.top = -(scrolledY % mItemHeight)
					+ (((scrolledY % mItemHeight) + y) / mItemHeight)
					* mItemHeight + (int) mItemMarginTop;
			mSelectedRect.bottom = mSelectedRect.top + mItemHeight
					- (int) mItemMarginTop - (int) mItemMarginBottom;

			// checks if this item is within grid's "items"
			if (selectedItemIndex >= mItems.size()
					|| !mSelectedRect.contains(x, y)) {
				selectedItemIndex = -1;
			}
		}

		return selectedItemIndex;
	}

	/**
	 * Returns whether a selection was cleared; no redraw is requested.
	 */
	public boolean clearSelectedState() {
		boolean clearSelectedState = false;

		if (mSelectedItemIndex != -1) {
			mSelectedItemIndex = -1;
			clearSelectedState = true;
		}

		return clearSelectedState;
	}

	protected void setTextColor(int color) {
		mPaint.setColor(color);
	}

	protected void drawItemBackground(Canvas canvas, Rect rect,
			int itemIndex) {
	}

	public void drawBackground(Canvas canvas, Paint paint,
			Rect rect) {
	}

	public void setOnKGridViewClickListener(
			OnKGridViewClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Cells are drawn only in init, so items added after it do not show until init runs again.
	 */
	public void addItem(KGridItem item) {

		mItems.put(mItemIndex, item);
		mItemIndex++;
	}

	/**
	 * A bitmap id of 0 makes a text-only item.
	 */
	public void addItem(String text) {

		mItems.put(mItemIndex, new KGridItem(0, text, null));
		mItemIndex++;
	}

	public void addItem(int bitmapId, String text,
			OnKGridItemClickListener clickLiser) {
		mItems.put(mItemIndex, new KGridItem(bitmapId, text, clickLiser));
		mItemIndex++;
	}

	public KGridItem getItem(int index) {
		return mItems.get(index);
	}

	public int getItemCount() {
		return mItems.size();
	}

	private OnKGridViewClickListener listener;

	public interface OnKGridViewClickListener {
		public void onKGridViewClickDown(KGridView gridView, int itemIndex);

		public void onKGridViewClickUp(KGridView gridView, int itemIndex);

		public void onKGridViewClickMove(KGridView gridView,
				int itemIndex);

		public void onKGridViewClickFling(KGridView gridView,
				int itemIndex);
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing KGridView.
	 */
	public abstract class OnKGridItemClickListener {
		public int gridItemIndex;

		public OnKGridItemClickListener(int index) {
			gridItemIndex = index;
		}

		public abstract void onClick();
	}

	/**
	 * Inner class: changeBitmap decodes through the enclosing view's resources.
	 */
	public class KGridItem {
		public String text;
		public Bitmap bitmap;
		public OnKGridItemClickListener clickLiser;

		public KGridItem(int bitmapId, String text,
				OnKGridItemClickListener clickLiser) {
			this.clickLiser = clickLiser;
			changeBitmap(bitmapId);

			this.text = text;
		}

		/**
		 * Id 0 keeps the current bitmap; any other id recycles the old bitmap before decoding, so
		 * that bitmap must not be in use elsewhere.
		 */
		public void changeBitmap(int bitmapId) {
			if (bitmapId != 0) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				bitmap = BitmapFactory.decodeResource(getResources(),
						bitmapId);
			}
		}

	}

	private boolean shouldScroll(float distanceY) {
		// Positive distance moves toward larger offsets and is allowed only below the maximum;
		// zero or negative only above 0.
		if (distanceY > 0) {
			return mScrolledY < mContentHeight - getHeight();
		} else {
			return mScrolledY > 0;
		}
	}

	//触摸一释放表现
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Before init mItemWidth is 0, and hit testing divides by it, so touches are swallowed
		// until then.
		if (mItemWidth == 0) {
			return true;
		}

		boolean gestureActivated = mGestureDetector.onTouchEvent(ev);

		// Handles up events the detector does not consume, such as a drag released without a
		// fling, reporting -1 when the finger left the selected rect.
		if (!gestureActivated) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					if ((mSelectedItemIndex != -1)
							&& mSelectedRect.contains((int) ev.getX(),
									(int) ev.getY())) {
						listener.onKGridViewClickUp(KGridView.this,
								mSelectedItemIndex);
					} else {
						listener.onKGridViewClickUp(KGridView.this, -1);
					}
				}
				break;
			}
		}

		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}

}
