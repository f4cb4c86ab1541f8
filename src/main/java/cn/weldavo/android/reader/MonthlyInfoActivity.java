/*
 * Shows one monthly package, chosen by the monthlyId extra, as a header with its intro and an
 * order button above a list of its books. onCreate builds the views, hides the list behind a
 * progress bar and queues NoticeInfoRun on the loading executor. That runnable stores the fetched
 * Monthly in the shared monthly field and posts message 0, on which the handler shows the list,
 * renders the intro as HTML and loads the book items into the adapter. Tapping a row opens
 * BookInfoActivity for that book; the order button opens a CmreadOrderChatDialog with the
 * package's order URL.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.weldavo.android.adapters.OnlineNoticeInfoListAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.view.dialog.cmread.CmreadOrderChatDialog;

import org.apache.http.client.methods.HttpGet;

public class MonthlyInfoActivity extends BaseActivity {

    ListView monthlyInfoList;
    View headView;
    TextView intro;
    Button button;
    ProgressBar loadNoticeInfoBar;
    OnlineNoticeInfoListAdapter adapter;
    NetService netService = null;
    HttpGet httpGet = null;
    MbookReaderApplication app = null;
    LayoutInflater mLayoutInflater;
    /**
     * Written by NoticeInfoRun on the loader thread and read on the main thread by the handler and
     * the order button; it stays null until loading returns, so both check it.
     */
    MbookCmreadProtobuf.Monthly monthly;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The list replaces the progress bar even when the fetch returned null; intro
                    // and rows are filled only when data arrived.
                    monthlyInfoList.setVisibility(View.VISIBLE);
                    loadNoticeInfoBar.setVisibility(View.GONE);
                    if (monthly != null) {
                        // An unsubscribe link is appended to the intro HTML; the
                        // LinkMovementMethod set in onCreate makes it clickable.
                        intro.setText(Html.fromHtml(monthly.getIntro()
                                + " 如需退订包月请登陆：<a href='http://wap.cmread.com/iread/wml/p/wodeshujia.jsp'>移动手机阅读</a>"));
                        adapter.updateData(monthly.getBooklist().getBookListItemList());
                    }
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.online_monthly_info);
        mLayoutInflater = LayoutInflater.from(this);
        this.app = this.getMBookApplication();
        this.netService = NetService.get();
        httpGet = new HttpGet();

        loadNoticeInfoBar = (ProgressBar) findViewById(R.id.load_online_recommend_monthly_info_bar);
        loadNoticeInfoBar.setVisibility(View.VISIBLE);

        monthlyInfoList = (ListView) findViewById(R.id.online_recommend_monthly_info_view);
        headView = mLayoutInflater.inflate(R.layout.online_monthly_head, null);
        // The header is added before setAdapter, which older platform versions require for header
        // views.
        monthlyInfoList.addHeaderView(headView);
        intro = (TextView) findViewById(R.id.monthlyIntro);
        intro.setMovementMethod(LinkMovementMethod.getInstance());
        button = (Button) findViewById(R.id.sendMonthlyOrder);
        adapter = new OnlineNoticeInfoListAdapter(mLayoutInflater, app, null, netService);
        monthlyInfoList.setAdapter(adapter);
        this.findViewById(R.id.online_recommend_monthly_info_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MonthlyInfoActivity.this.finish();
            }
        });
        this.findViewById(R.id.sendMonthlyOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (monthly != null) {
                    String url = monthly.getOrderUrl();
                    new CmreadOrderChatDialog(MonthlyInfoActivity.this, app, url).show();
                }

            }
        });
        monthlyInfoList.setOnItemClickListener(new ListOnItemClickListener());
        String monthlyId = this.getIntent().getStringExtra("monthlyId");
        // Loading starts only after every view and listener exists, since the posted result
        // touches the list, intro and adapter.
        app.getLoadingDataTaskExecutor().executeTask(new NoticeInfoRun(monthlyId));
        monthlyInfoList.setVisibility(View.GONE);
    }

    class ListOnItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Views without a ViewHolder tag are ignored; the holder's bookInfo supplies the book
            // number passed as bookNo.
            OnlineNoticeInfoListAdapter.ViewHolder holder = (OnlineNoticeInfoListAdapter.ViewHolder) view.getTag();
            if (holder != null) {
                Intent in = new Intent();
                in.setClass(MonthlyInfoActivity.this.getApplicationContext(), BookInfoActivity.class);
                in.putExtra("bookNo", holder.bookInfo.getNo());
                MonthlyInfoActivity.this.startActivity(in);
            }
        }
    }

    class NoticeInfoRun implements Runnable {
        String monthlyId;

        public NoticeInfoRun(String monthlyId) {
            this.monthlyId = monthlyId;
        }

        @Override
        public void run() {
            // Uses the activity's single HttpGet; message 0 is sent even when the result is null,
            // so the progress bar is always cleared.
            monthly = netService.getMonthlyInfo(monthlyId, httpGet);
            handler.sendEmptyMessage(0);
        }
    }
}
