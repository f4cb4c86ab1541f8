/*
 * Turns the inflated online layout into a menu of six entries. The constructor inflates the layout
 * and registers this object as the click listener on every entry, and onClick maps the clicked
 * view's id to one activity class and starts it from the hosting HomeScreenActivity. The host
 * reads the public view field to place the screen.
 */
package cn.weldavo.android.view;

import android.content.Intent;
import android.view.View;

import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.OnlineMonthlyActivity;
import cn.weldavo.android.reader.OnlinePreferentialActivity;
import cn.weldavo.android.reader.OnlineRecommendActivity;
import cn.weldavo.android.reader.OnlineSearchHomeActivity;
import cn.weldavo.android.reader.OnlineSortActivity;
import cn.weldavo.android.reader.OnlineTopActivity;
import cn.weldavo.android.reader.R;

/**
 * The online screen of the home pager (screen 2): each entry opens one part of the online store.
 */
public class OnlineView implements View.OnClickListener {

	/**
	 * Inflated with no parent, so it appears only after the host adds it to a container.
	 */
	public View view;
	HomeScreenActivity ac;

	public OnlineView(HomeScreenActivity ac, MbookReaderApplication app) {
		this.ac = ac;
		view = ac.getLayoutInflater().inflate(R.layout.online, null);
		view.findViewById(R.id.online_recommend_layout).setOnClickListener(this);
		view.findViewById(R.id.online_sort_layout).setOnClickListener(this);
		view.findViewById(R.id.online_monthly_layout).setOnClickListener(this);
		view.findViewById(R.id.online_preferential_layout).setOnClickListener(this);
		view.findViewById(R.id.online_search_layout).setOnClickListener(this);
		view.findViewById(R.id.online_top_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Class<?> target;
		// Any id other than the six registered here returns without starting anything.
		switch (v.getId()) {
		case R.id.online_recommend_layout:
			target = OnlineRecommendActivity.class;
			break;
		case R.id.online_sort_layout:
			target = OnlineSortActivity.class;
			break;
		case R.id.online_monthly_layout:
			target = OnlineMonthlyActivity.class;
			break;
		case R.id.online_preferential_layout:
			target = OnlinePreferentialActivity.class;
			break;
		case R.id.online_search_layout:
			target = OnlineSearchHomeActivity.class;
			break;
		case R.id.online_top_layout:
			target = OnlineTopActivity.class;
			break;
		default:
			return;
		}
		// The activity is started from the host activity with a plain Intent that carries no
		// extras.
		ac.startActivity(new Intent(ac, target));
	}
}
