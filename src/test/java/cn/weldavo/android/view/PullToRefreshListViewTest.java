package cn.weldavo.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import cn.weldavo.android.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PullToRefreshListViewTest {

	private int refreshes;
	private final List<Integer> firstVisible = new ArrayList<Integer>();

	private PullToRefreshListView showList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 50; i++) {
			rows.add("comment " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstVisible.add(firstVisibleItem);
			}
		});
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();
		return list;
	}

	private void drag(View list, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pullingPastTheHeaderRefreshesAndScrollEventsReachTheOuterListener() {
		PullToRefreshListView list = showList();
		View header = list.findViewById(R.id.pull_to_refresh_header);
		View progress = list.findViewById(R.id.pull_to_refresh_progress);
		int height = header.getPaddingTop() < 0 ? -header.getPaddingTop() : 0;
		assertTrue("the header starts hidden", height > 0);

		// A short pull springs back without refreshing.
		drag(list, 50, 50 + height);
		assertEquals(0, refreshes);
		assertEquals(-height, header.getPaddingTop());

		// A pull well past the header's height refreshes once and shows the spinner until done.
		drag(list, 50, 50 + 4 * height);
		assertEquals(1, refreshes);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(0, header.getPaddingTop());
		list.onRefreshComplete();
		assertEquals(-height, header.getPaddingTop());
		assertEquals(View.GONE, progress.getVisibility());

		// Scrolling down the list reaches the listener set from outside.
		firstVisible.clear();
		list.setSelection(30);
		ShadowLooper.idleMainLooper();
		assertTrue(firstVisible.contains(30));
	}
}
