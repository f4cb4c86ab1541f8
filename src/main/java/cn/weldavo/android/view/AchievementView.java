/*
 * Builds the reading-achievement screen, where a radio group switches one frame between a totals
 * tab, an averages tab and a personal-comment tab, and all three draw from the shared
 * proStatisticResult. setAchievement loads that result from local storage and posts message 1 so
 * the tabs redraw at once. For a logged-in user whose data is stale or missing, it also uploads
 * local reading statistics on a background executor. The server reply comes back through the
 * handler as message 2, replaces the field and redraws the tabs on the UI thread. A successful
 * login from any tab runs setAchievement again.
 */
package cn.weldavo.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.ReadingStatistics;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.SysUtils;

import java.util.List;

public class AchievementView implements RadioGroup.OnCheckedChangeListener
{
    public View view;
    HomeScreenActivity ac;
    MbookReaderApplication app;
    StatSummationView summationView;
    StatAverageView averageView;
    PersonalCommentView commentView;
    FrameLayout frame;
    RadioGroup radioGroup;
    View salesBarChartView;
    private NetService netService;
    MbookAppDAO mAppDao;
    /**
     * Starts null and is shared by all tabs; filled by setAchievement, and the server reply of the
     * background task replaces it later on the UI thread.
     */
    MbookCmreadProtobuf.ProStatisticResult proStatisticResult = null;

    /**
     * Passes straight through to the DAO's list of recent bookcases.
     */
    public List<Bookcase> getAllLatelyBookcase()
    {
      return mAppDao.getAllLatelyBookcase();
    }
    
    public AchievementView(final HomeScreenActivity ac, final MbookReaderApplication app)
    {
        this.ac = ac;
        this.app = app;
        mAppDao = MbookAppDAO.get();
        LayoutInflater inflater = ac.getLayoutInflater();
        view = inflater.inflate(R.layout.achievement, null);
        frame = (FrameLayout) view.findViewById(R.id.tabcontent);
        radioGroup = (RadioGroup) view.findViewById(R.id.stat_radio);
        radioGroup.setOnCheckedChangeListener(this);
        // The tab views are built while proStatisticResult is still null, so they only get data
        // later, through setSumStatistic and setAvgStatistic when the handler runs.
        summationView = new StatSummationView(ac, inflater, proStatisticResult, new StatLoginResult());
        averageView = new StatAverageView(ac, inflater, proStatisticResult, new StatLoginResult());
        commentView = new PersonalCommentView(ac, inflater, new StatLoginResult());
        netService = NetService.get();
        frame.addView(summationView.getView());
        // Runs last because it sends to handler and its message touches all three tab views;
        // handler is a field initializer, so it exists before this body runs even though it is
        // declared below.
        this.setAchievement();
    }

    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
      switch (checkedId)
      {
        // Each tab replaces the frame's only child. The comment tab refreshes only for a logged-in
        // user and otherwise asks for a login, whose success comes back through StatLoginResult.
        case R.id.radio_button3:
          frame.removeAllViews();
          frame.addView(commentView.getView());
          if(app.getUserInfo()!=null){
            commentView.refreshPersonalComment();
          }else{
            commentView.checkShowLoginWin();
          }
          break;
        case R.id.radio_button1:
          frame.removeAllViews();
          frame.addView(summationView.getView());
          // The totals and averages tabs redraw from the shared field on every switch, so they
          // show whatever value the handler last stored.
          summationView.setSumStatistic(proStatisticResult);
          break;
        case R.id.radio_button2:
          frame.removeAllViews();
          frame.addView(averageView.getView());
          averageView.setAvgStatistic(proStatisticResult);
          break;
      }
    }
    
    public void setAchievement(){
      // A guest gets statistics built by the DAO from local data; a logged-in user gets the result
      // last saved to file, which can be null, and the null check below then forces a server
      // refresh.
      if(app.getUserInfo() == null){
        proStatisticResult = mAppDao.getLocalProReadingStatisticResult(app);
      }else{
        proStatisticResult = MbookFileService.readProStatisticResult();
      }
      long updateTime = this.app.getOnlineSetting().updateAchievementTime;
      // refresh from the server at most once a day
      if ((System.currentTimeMillis() - updateTime > 86400000L || updateTime==0 || proStatisticResult==null)&&app.getUserInfo()!=null)
      {
        this.app.getLoadingDataTaskExecutor().executeTask(new Runnable()
        {
          public void run()
          {
            try
            {
              // Reads this device's local statistics for the user. If the set is null, an empty
              // dataset builder is still sent to the server.
              ReadingStatistics.StatisticDataSet statisticDataSet = AchievementView.this.mAppDao.getReadingStatistic(AchievementView.this.app,
                  SysUtils.getIMEI(AchievementView.this.app), AchievementView.this.app.getUserNo());
              MbookCmreadProtobuf.ProStatisticDataSet.Builder proStatisticDataSet = MbookCmreadProtobuf.ProStatisticDataSet.newBuilder();
              if (statisticDataSet != null)
              {
                proStatisticDataSet.setAlreadReadBookAmount(statisticDataSet.alreadReadBookAmount);
                proStatisticDataSet.setImeiNum(statisticDataSet.imeiNum);
                proStatisticDataSet.setMemberId(statisticDataSet.memberId);
                proStatisticDataSet.setStoredBookAmount(statisticDataSet.storedBookAmount);
                // Online-time and read records are copied field by field into the protobuf lists,
                // in source order.
                for (ReadingStatistics.StatisticOnlineTime time : statisticDataSet.statOnlineList)
                {
                  MbookCmreadProtobuf.ProStatisticOnlineTime.Builder proTime = MbookCmreadProtobuf.ProStatisticOnlineTime.newBuilder();
                  proTime.setReadDate(time.readDate);
                  proTime.setReadHour(time.readHour);
                  proTime.setTimeMillis(time.timeMillis);
                  proStatisticDataSet.addOnlineTimeList(proTime);
                }
                for (ReadingStatistics.StatisticRead read : statisticDataSet.statReadList)
                {
                  MbookCmreadProtobuf.ProStatisticRead.Builder proRead = MbookCmreadProtobuf.ProStatisticRead.newBuilder();
                  proRead.setPageAmount(read.pageAmount);
                  proRead.setReadDate(read.readDate);
                  proRead.setWordAmount(read.wordAmount);
                  proStatisticDataSet.addReadList(proRead);
                }
              }
              // The reply goes to the handler, which sets the field and redraws on the UI thread.
              MbookCmreadProtobuf.ProStatisticResult result = AchievementView.this.netService.updateAchievement(proStatisticDataSet);
              // The time is stored and local statistics are disabled only after a non-null reply,
              // so a failed call keeps the data for the next try and the tabs keep the local data.
              if (result != null)
              {
                handler.obtainMessage(2, result).sendToTarget();
                AchievementView.this.app.getOnlineSetting().updateAchievementTime = System.currentTimeMillis();
                AchievementView.this.app.putLongSetting("updateAchievementTime", AchievementView.this.app.getOnlineSetting().updateAchievementTime);
                AchievementView.this.mAppDao.disableReadingStatisticsData(app);
              }
            }
            catch (Exception e)
            {
              // A failure is only printed: no message 2 is sent and the update time stays
              // unchanged, so the next call tries again.
              e.printStackTrace();
            }
          }
        });
      }
      // This message is sent right away, before the background task ends, so the tabs show the
      // data loaded above until the server reply comes as message 2.
      handler.sendEmptyMessage(1);
    }
    
    /**
     * Created along with the instance, so it is bound to the looper of the thread that runs the
     * constructor; message 2 arrives here from the executor thread.
     */
    Handler handler = new Handler(){
      @Override
      public void handleMessage(Message msg)
      {
        switch (msg.what)
        {
          // Case 2 has no break: after storing the reply it falls into case 1, so both messages
          // redraw all three tabs from the field.
          case 2:
            proStatisticResult = (MbookCmreadProtobuf.ProStatisticResult) msg.obj;
          case 1:
            summationView.setSumStatistic(proStatisticResult);
            averageView.setAvgStatistic(proStatisticResult);
            commentView.refreshPersonalComment();
            break;
        }
      }
    };
    
    /**
     * One instance goes to each tab view, which calls back after its login window closes.
     */
    class StatLoginResult implements LoginPopupWindow.LoginResult
    {
      @Override
      public void callbackForResult(boolean isLogin, boolean isUserCanceled)
      {
        // Only a login the user did not cancel reloads statistics.
        if(isLogin && !isUserCanceled){
          setAchievement();
        }
      }
    }
}
