package cn.weldavo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.weldavo.android.reader.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A list whose row 0 is a refresh header (pull_to_refresh_header). The header sits hidden above
 * the first row; pulling the list down past the header's height and letting go shows it with a
 * spinner and calls the OnRefreshListener, until onRefreshComplete hides it again. Callers use
 * setSelection(1) to skip the header row.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * A pull moves through DONE, PULL, RELEASE and REFRESHING in order, and REFRESHING ends only
	 * through onRefreshComplete.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private View mHeader;
	private ImageView mArrow;
	private ProgressBar mProgress;
	private TextView mText;
	private TextView mUpdatedAt;
	private int mHeaderHeight;
	private int mState = STATE_DONE;
	/**
	 * -1 means no pull is being tracked. Otherwise this is the y, in list coordinates, where the
	 * pull started.
	 */
	private float mDownY = -1;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private OnRefreshListener mOnRefreshListener;
	// The listener set from outside; the list keeps its own and passes every event on to it.
	private OnScrollListener mOnScrollListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mArrow = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mUpdatedAt = (TextView) mHeader.findViewById(R.id.pull_to_refresh_updated_at);
		// The header is measured unconstrained before any layout, so its height is known for the
		// hiding padding.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// The header is not selectable, so row 0 ignores clicks and item selection.
		addHeaderView(mHeader, null, false);
		// A negative top padding equal to its height places the header wholly above the list.
		hideHeader();
		// This calls super, so the override below does not catch the list's own listener.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// A fling that reaches the top while nothing is pulled stops on row 1, so the
				// header does not show by itself.
				if (mScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0 && mState == STATE_DONE) {
					setSelection(1);
				}
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A row that takes the finger first still lets the pull count from where it went down.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mState != STATE_REFRESHING) {
			// Only a press while the header row is visible can start a pull. Anywhere else, -1
			// keeps the move from counting.
			mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, touches only scroll the list and cannot start another pull.
		if (mState != STATE_REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// A drag that began lower and has scrolled up to the top starts its pull from
				// here.
				if (mDownY < 0 && getFirstVisiblePosition() == 0) {
					mDownY = ev.getY();
				}
				if (mDownY >= 0) {
					// The header follows the finger at half its speed.
					int pulled = (int) ((ev.getY() - mDownY) / 2);
					if (pulled > 0) {
						mHeader.setPadding(0, pulled - mHeaderHeight, 0, 0);
						setState(pulled > mHeaderHeight ? STATE_RELEASE : STATE_PULL);
					} else if (mState != STATE_DONE) {
						hideHeader();
						setState(STATE_DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture ends like a lift: a pull past the height still refreshes.
				mDownY = -1;
				if (mState == STATE_RELEASE) {
					setState(STATE_REFRESHING);
					// Zero padding shows the header at its natural height for the whole refresh.
					mHeader.setPadding(0, 0, 0, 0);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else if (mState == STATE_PULL) {
					hideHeader();
					setState(STATE_DONE);
				}
				break;
			}
		}
		// super always runs, so the list keeps scrolling and handling taps.
		return super.onTouchEvent(ev);
	}

	/**
	 * Ends a refresh: hides the header and notes the time of the update on it.
	 */
	public void onRefreshComplete() {
		// The time is noted only after a real refresh. A call while idle just resets the header.
		if (mState == STATE_REFRESHING) {
			mUpdatedAt.setText("最后更新：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		}
		setState(STATE_DONE);
		hideHeader();
	}

	private void hideHeader() {
		mHeader.setPadding(0, -mHeaderHeight, 0, 0);
	}

	private void setState(int state) {
		// Views change only on a real transition, so repeated MOVE events do not reset the texts.
		if (mState == state) {
			return;
		}
		mState = state;
		switch (state) {
		case STATE_RELEASE:
			// View.setRotation needs API level 11.
			mArrow.setRotation(180);
			mText.setText("松开即可刷新");
			break;
		case STATE_REFRESHING:
			mArrow.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			mText.setText("正在刷新...");
			break;
		case STATE_PULL:
		// STATE_DONE also lands here, so the header is back in its pull look before it shows
		// again.
		default:
			mProgress.setVisibility(View.GONE);
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(0);
			mText.setText("下拉可以刷新");
			break;
		}
	}
}
