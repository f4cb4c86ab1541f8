/*
 * Builds a statistics panel by inflating stat_average and filling five text fields from a
 * ProStatisticResult, with formatTime for minute values and formatNumber for counts. The
 * constructor and setAvgStatistic follow the same rules, so setAvgStatistic can refresh the panel
 * when new data arrives. When getUserInfo returns null, the ranking field becomes a button that
 * opens a LoginPopupWindow carrying the caller's loginResult. getView hands the inflated root to
 * the caller to attach.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.BaseActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.StringUtil;

import java.util.List;

/**
 * Fills the average-statistics layout from a ProStatisticResult; the ranking field instead prompts
 * for login while getUserInfo returns null.
 */
public class StatAverageView {
	View statAverageLayout;
	LayoutInflater inflater;
	LoginPopupWindow.LoginResult loginResult;

	TextView timeLinesMinutePerDay;
	TextView timeLinesMinutePerWeek;
	TextView wordAmountPerDay;
	TextView wordAmountPerWeek;
	TextView fightingCapacityPerWeek;
	TextView rankingPerWeek;
	Activity ac;
	MbookCmreadProtobuf.ProStatisticResult proStatisticResult;
	MbookReaderApplication app;

	public StatAverageView(BaseActivity ac, LayoutInflater inflater,
			MbookCmreadProtobuf.ProStatisticResult proStatisticResult, LoginPopupWindow.LoginResult loginResult) {
		this.ac = ac;
		this.inflater = inflater;
		this.app = ac.getMBookApplication();
		this.proStatisticResult = proStatisticResult;
		this.loginResult = loginResult;
		// Inflated with a null parent, so the root's layout attributes are not applied until the
		// caller adds the view to a container.
		this.statAverageLayout = this.inflater.inflate(R.layout.stat_average, null);

		this.timeLinesMinutePerDay = (TextView) this.statAverageLayout.findViewById(R.id.timeLinesMinutePerDay);
		this.timeLinesMinutePerWeek = (TextView) this.statAverageLayout.findViewById(R.id.timeLinesMinutePerWeek);
		this.wordAmountPerDay = (TextView) this.statAverageLayout.findViewById(R.id.wordAmountPerDay);
		this.wordAmountPerWeek = (TextView) this.statAverageLayout.findViewById(R.id.wordAmountPerWeek);
		this.fightingCapacityPerWeek = (TextView) this.statAverageLayout.findViewById(R.id.fightingCapacityPerWeek);
		this.rankingPerWeek = (TextView) this.statAverageLayout.findViewById(R.id.rankingPerWeek);

		// A null result leaves these five fields with whatever text the layout defines.
		if (proStatisticResult != null) {
			this.timeLinesMinutePerDay.setText(StringUtil.formatTime(proStatisticResult.getTimeLinesMinutePerDay()));
			this.timeLinesMinutePerWeek.setText(StringUtil.formatTime(proStatisticResult.getTimeLinesMinutePerWeek()));
			this.wordAmountPerDay.setText(StringUtil.formatNumber(proStatisticResult.getWordAmountPerDay()));
			this.wordAmountPerWeek.setText(StringUtil.formatNumber(proStatisticResult.getWordAmountPerWeek()));
			this.fightingCapacityPerWeek.setText(StringUtil.formatNumber(proStatisticResult.getFightingCapacityPerWeek()));
		}

		// While logged in, a null result leaves the ranking untouched here, whereas
		// setAvgStatistic writes "0" in that case.
		if (this.app.getUserInfo() == null) {
			this.rankingPerWeek.setText("您还未登陆");
			this.rankingPerWeek.setOnClickListener(loginClickListener);
		} else {
			if (proStatisticResult != null)
				this.rankingPerWeek.setText(StringUtil.formatNumber(proStatisticResult.getRankingPerWeek()));
		}
	}

	public void setAvgStatistic(MbookCmreadProtobuf.ProStatisticResult avgStatistic) {
		if (avgStatistic != null) {
			this.timeLinesMinutePerDay.setText(StringUtil.formatTime(avgStatistic.getTimeLinesMinutePerDay()));
			this.timeLinesMinutePerWeek.setText(StringUtil.formatTime(avgStatistic.getTimeLinesMinutePerWeek()));
			this.wordAmountPerDay.setText(StringUtil.formatNumber(avgStatistic.getWordAmountPerDay()));
			this.wordAmountPerWeek.setText(StringUtil.formatNumber(avgStatistic.getWordAmountPerWeek()));
			this.fightingCapacityPerWeek.setText(StringUtil.formatNumber(avgStatistic.getFightingCapacityPerWeek()));
		}

		// The listener attached while logged out is never removed; onClick rechecks the user, so
		// it does nothing after login.
		if (this.app.getUserInfo() == null) {
			this.rankingPerWeek.setText("您还未登陆");
			this.rankingPerWeek.setOnClickListener(loginClickListener);
		} else if (avgStatistic != null) {
			this.rankingPerWeek.setText(StringUtil.formatNumber(avgStatistic.getRankingPerWeek()));
		} else {
			this.rankingPerWeek.setText("0");
		}
	}

	/**
	 * Field initializers run before the constructor body, so this listener is already set when the
	 * constructor attaches it.
	 */
	View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (app.getUserInfo() == null) {
				new LoginPopupWindow(ac, app, 0, true, loginResult).showLoginDialog();
			}
		}
	};

	/**
	 * Reads straight from the MbookAppDAO singleton and does not depend on the panel's views.
	 */
	public List<Bookcase> getAllLatelyBookcase() {
		MbookAppDAO dao = MbookAppDAO.get();
		return dao.getAllLatelyBookcase();
	}

	public View getView() {
		return this.statAverageLayout;
	}

}
