/*
 * Builds a reading-statistics summary panel. The constructor inflates the stat_summation layout,
 * looks up its six TextViews and fills them from a ProStatisticResult. setSumStatistic refills the
 * same views when new figures arrive. The ranking view depends on the application's user info:
 * with no user it shows a not-logged-in prompt and becomes a button that opens a LoginPopupWindow,
 * passing along the LoginResult given to the constructor. Callers attach the panel through
 * getView.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.BaseActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.StringUtil;

public class StatSummationView {
	View statSummationLayout;
	LayoutInflater inflater;
	Activity ac;
	MbookReaderApplication app;
	MbookCmreadProtobuf.ProStatisticResult proStatisticResult;
	
	TextView timeLinesMinuteAmount;
	TextView wordAmount;
	TextView storedBookAmount;
	TextView alreadReadBookAmount;
	TextView fightingCapacityPerAll;
	TextView rankingPerAll;
	LoginPopupWindow.LoginResult loginResult;
	
	/**
	 * Field initializers run before this body, so loginClickListener is already set when it is
	 * attached below. A null proStatisticResult leaves the five count views at their layout text,
	 * and for a logged-in user it leaves the ranking view untouched too.
	 */
	public StatSummationView(BaseActivity ac, LayoutInflater inflater, MbookCmreadProtobuf.ProStatisticResult proStatisticResult, LoginPopupWindow.LoginResult loginResult) {
		this.ac = ac;
		this.inflater = inflater;
		this.app = ac.getMBookApplication();
		this.proStatisticResult = proStatisticResult;
		this.loginResult = loginResult;

		// Inflated with no parent, so the caller must add getView() to a container itself.
		statSummationLayout = inflater.inflate(R.layout.stat_summation, null );
		
		timeLinesMinuteAmount = (TextView)statSummationLayout.findViewById(R.id.timeLinesMinuteAmount);
		wordAmount = (TextView)statSummationLayout.findViewById(R.id.wordAmount);
		storedBookAmount = (TextView)statSummationLayout.findViewById(R.id.storedBookAmount);
		alreadReadBookAmount = (TextView)statSummationLayout.findViewById(R.id.alreadReadBookAmount);
		fightingCapacityPerAll = (TextView)statSummationLayout.findViewById(R.id.fightingCapacityPerAll);
		rankingPerAll = (TextView)statSummationLayout.findViewById(R.id.rankingPerAll);
		
		if (proStatisticResult != null) {
			timeLinesMinuteAmount.setText(StringUtil.formatTime(proStatisticResult.getTimeLinesMinuteAmount()));
			wordAmount.setText(StringUtil.formatNumber((proStatisticResult.getWordAmount())));
			storedBookAmount.setText(StringUtil.formatNumber((proStatisticResult.getStoredBookAmount())));
			alreadReadBookAmount.setText(StringUtil.formatNumber((proStatisticResult.getAlreadReadBookAmount())));
			fightingCapacityPerAll.setText(StringUtil.formatNumber((proStatisticResult.getFightingCapacityPerAll())));
		}

		if(app.getUserInfo() == null){
			rankingPerAll.setText("您还未登陆");
			rankingPerAll.setOnClickListener(loginClickListener);
		} else if (proStatisticResult != null) {
			rankingPerAll.setText(StringUtil.formatNumber((proStatisticResult.getRankingPerAll()))); 
		}
		
	}
	
    /**
     * Rechecks login on each click, so once the user has logged in, a click on the ranking view
     * does nothing even though the listener stays attached.
     */
    View.OnClickListener loginClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(app.getUserInfo() == null){	
				LoginPopupWindow loginPopupWindow = new LoginPopupWindow(ac,app,0,true,loginResult);
				loginPopupWindow.showLoginDialog();
			}
		}
	};
	
	/**
	 * Unlike the constructor, a logged-in user with a null result gets a ranking of "0" here,
	 * while the other five views keep their previous text.
	 */
	public void setSumStatistic(MbookCmreadProtobuf.ProStatisticResult proStatisticResult){
		if(proStatisticResult != null){
			wordAmount.setText(StringUtil.formatNumber((proStatisticResult.getWordAmount())));
			storedBookAmount.setText(StringUtil.formatNumber((proStatisticResult.getStoredBookAmount())));
			timeLinesMinuteAmount.setText(StringUtil.formatTime(proStatisticResult.getTimeLinesMinuteAmount()));
			alreadReadBookAmount.setText(StringUtil.formatNumber((proStatisticResult.getAlreadReadBookAmount())));
			fightingCapacityPerAll.setText(StringUtil.formatNumber((proStatisticResult.getFightingCapacityPerAll())));
		}
		if(app.getUserInfo() == null){
			rankingPerAll.setText("您还未登陆");
			rankingPerAll.setOnClickListener(loginClickListener);
		}else if (proStatisticResult != null) {
			rankingPerAll.setText(StringUtil.formatNumber((proStatisticResult.getRankingPerAll()))); 
		}else{
			rankingPerAll.setText("0"); 
		}
	}
	
	public View getView(){
		return statSummationLayout;
	}
}
