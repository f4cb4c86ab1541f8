/*
 * Shows one book's comments in two tabs, hot and latest, each a pull-to-refresh list with its own
 * CommentPageAdapter and footer spinner, and lets the user post text or voice comments and
 * replies. Page loads run on the application's task executor, and the results come back to the
 * main thread as a Notifier sent through the main handler. A loading flag per tab drops repeat
 * requests. Voice comments are recorded while the audio button is held, under a 60 second
 * countdown, and are uploaded after release. Playback caches each comment's audio by id and shares
 * the playing id and paused state with both adapters. currentComment is the reply target for both
 * text and voice posts.
 */
package cn.weldavo.android.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.weldavo.android.adapters.CommentPageAdapter;
import cn.weldavo.android.callback.OnPostCommentSucceededCallback;
import cn.weldavo.android.event.MainHandler;
import cn.weldavo.android.event.Notifier;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.CommentHolder;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.utils.CommentUtil;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.LoginPopupWindow;
import cn.weldavo.android.view.PullToRefreshListView;
import cn.weldavo.android.voice.AdvancedCountdownTimer;
import cn.weldavo.android.voice.SpeexPlayer;
import cn.weldavo.android.voice.SpeexRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;

/**
 * 单本书的评论统计界面
 * 主要分为热门评论、最新评论显示及【文字、语音】添加评论
 */
public class BookCommentStatisticActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, CompoundButton.OnCheckedChangeListener {
    public static final String Form_MyCommentActivity = "MyCommentActivity";
    public static final String Form_BookInfoActivity = "BookInfoActivity";
    /**
     * Rows asked for per page request, and also the minimum item count before onScroll will fetch
     * more, so a list with fewer than 10 items never loads a next page by scrolling.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Used wherever a Context is needed: adapters, dialogs, login popups and the book-info intent.
     */
    private Context context = this;
    private MbookReaderApplication mApp;
    private NetService netService;
    private MainHandler mMainHandler;
    /**
     * Read from the "bookId" extra; a missing extra gives -1.
     */
    private int bookId; // 图书Id
    private LinearLayout linear_text;
    private LinearLayout linear_audio;
    private EditText editor_comment_text;
    private ImageView image_text;
    private Button btn_commit_text;
    private ImageView image_audio;
    private Button btn_commit_audio;
    private TextView txt_comment_null; // 无评论提示

    private PullToRefreshListView list_host; // 热门评论
    private PullToRefreshListView list_latest; // 最新评论
    private CommentPageAdapter adapter_host;
    private CommentPageAdapter adapter_latest;
    private View footer_latest;
    private ProgressBar bar_latest;
    private View footer_host;
    private ProgressBar bar_host;
    /**
     * Set in loadComment and cleared in the posted Notifier for the same tab; nothing else reads
     * or writes these two flags.
     */
    private boolean isHostLoading; // 是否正在加载热门评论
    private boolean isLatestLoading; // 是否正在加载最新评论

    private CommentUtil headUtil;
    private LayoutInflater mLayoutInflater;
    private Button btn_comeback;
    private Button btn_look;
    private RadioButton radioBtn_host;
    private RadioButton radioBtn_latest;

    /**
     * Called only after a text comment posts successfully, and only when non-null.
     */
    private OnPostCommentSucceededCallback mOnPostCommentCallback; // 发表评论成功后回调
    private ProgressDialog loadingTipDialog;
    /**
     * Its id is sent as referencedCommentId for both text and voice posts, and 0 is sent while it
     * is null; set by the reply button, cleared by showCommentData and by a successful voice
     * upload.
     */
    MbookCmreadProtobuf.ChapterComment currentComment = null;// 记录要回复的评论

    // 首图片加载成功标志
    private static final int Head_Cover_DownSecusess = 1189846;
    /**
     * Passed to both adapters; on the head-image message code it redraws both lists.
     */
    private UIHandler coverHandler = new UIHandler();
    /**
     * One map handed to both adapters, so the hot and latest lists share the same bitmaps.
     */
    private Map<String, Bitmap> headCache = new HashMap<String, Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_book_statistic);
        // Fetched early because playVoiceComment, the play-end handler and stopVoicePlayer all use
        // it.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        bookId = getIntent().getIntExtra("bookId", -1);
        // finish() does not return from onCreate, so the views, listeners and first load below are
        // still set up before the activity closes.
        if (bookId <= 0) {
            Toast.makeText(this, "本书暂无评论", Toast.LENGTH_LONG).show();
            finish();
        }
        Paths.getHeadCoverDirectory();
        headUtil = new CommentUtil();
        mLayoutInflater = LayoutInflater.from(this);

        mApp = (MbookReaderApplication) getApplication();
        netService = NetService.get();
        mMainHandler = mApp.getMainHandler();
        // Order matters: setListeners and showCommentData use the views that initView looks up.
        initView();
        setListeners();
        showCommentData();
    }

    /**
     * Each list gets its own footer inflated separately, because one view can only be attached to
     * one parent; the footer's progress bar is the spinner loadComment shows while a page is in
     * flight.
     */
    private void initView() {
        linear_text = (LinearLayout) findViewById(R.id.linear_comment_book_statistic_text);
        linear_audio = (LinearLayout) findViewById(R.id.linear_comment_book_satistic_audio);
        editor_comment_text = (EditText) findViewById(R.id.editor_comment_book_statistic_text);
        image_text = (ImageView) findViewById(R.id.image_comment_book_statistic_text);
        btn_commit_text = (Button) findViewById(R.id.btn_comment_book_statistic_commit);
        image_audio = (ImageView) findViewById(R.id.image_comment_book_satistic_audio);
        btn_commit_audio = (Button) findViewById(R.id.btn_comment_book_satistic_commit_audio);
        txt_comment_null = (TextView) findViewById(R.id.txt_comment_book_null);

        list_host = (PullToRefreshListView) findViewById(R.id.list_comment_book_statistic_host);
        list_latest = (PullToRefreshListView) findViewById(R.id.list_comment_book_statistic_latest);
        footer_latest = mLayoutInflater.inflate(R.layout.reading_board_comment_footer, null);
        bar_latest = (ProgressBar) footer_latest.findViewById(R.id.progressBar);
        list_latest.addFooterView(footer_latest);

        footer_host = mLayoutInflater.inflate(R.layout.reading_board_comment_footer, null);
        bar_host = (ProgressBar) footer_host.findViewById(R.id.progressBar);
        list_host.addFooterView(footer_host);
        btn_comeback = (Button) findViewById(R.id.btn_comment_book_comeBack);
        btn_look = (Button) findViewById(R.id.btn_comment_book_look);
        radioBtn_host = (RadioButton) findViewById(R.id.radioBtn_host);
        radioBtn_latest = (RadioButton) findViewById(R.id.radioBtn_latest);

        // A pull on either list calls loadComment(true), which resets the visible tab to page 1
        // and replaces its contents.
        list_host.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComment(true);
            }
        });
        list_latest.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComment(true);
            }
        });
        // Recording runs from touch events (down and up) instead of clicks, so holding the button
        // is what records.
        btn_commit_audio.setOnTouchListener(mPressedToRecordVoiceCommentListener);
    }

    /**
     * The activity itself handles clicks, tab changes and scrolling for both lists.
     */
    private void setListeners() {
        btn_comeback.setOnClickListener(this);
        btn_look.setOnClickListener(this);
        radioBtn_host.setOnCheckedChangeListener(this);
        radioBtn_latest.setOnCheckedChangeListener(this);
        list_host.setOnScrollListener(this);
        list_latest.setOnScrollListener(this);
        image_audio.setOnClickListener(this);
        image_text.setOnClickListener(this);
        btn_commit_text.setOnClickListener(this);
    }

    /**
     * Builds each adapter only on the first call, then resets the reply target, shows the text
     * input bar and puts the latest tab in front.
     */
    public void showCommentData() {
        if (adapter_host == null) {
            adapter_host = new CommentPageAdapter(true, list_host, context, headUtil, mLayoutInflater,
                    this, headCache, coverHandler);
            list_host.setAdapter(adapter_host);
        }
        // With no reply target the next text or voice post goes out with referencedCommentId 0.
        currentComment = null;
        linear_audio.setVisibility(View.GONE);
        linear_text.setVisibility(View.VISIBLE);
        list_host.setVisibility(View.VISIBLE);
        list_latest.setVisibility(View.GONE);

        if (adapter_latest == null) {
            adapter_latest = new CommentPageAdapter(true, list_latest, this, headUtil, mLayoutInflater,
                    this, headCache, coverHandler);
            list_latest.setAdapter(adapter_latest);
        }
        // setChecked fires onCheckedChanged only when the state actually changes; when it does,
        // the latest list becomes visible and is loaded if it is empty.
        radioBtn_host.setChecked(false);
        radioBtn_latest.setChecked(true);

        // loadComment works out the tab from whichever list is visible at this point, not from
        // adapter_host; if that tab is already loading, the call returns at once.
        if (adapter_host.getCount() > 0) {
            footer_host.setVisibility(View.GONE);
            bar_host.setVisibility(View.GONE);
            txt_comment_null.setVisibility(View.GONE);
        } else {
            loadComment(false);
        }
    }

    /**
     * Loads the next page for whichever tab is currently shown: type 3 for the hot list, type 2
     * for the latest list. When isClearData is true, the page counter is reset, so page 1 is
     * fetched and both adapters are emptied before the new page is added.
     */
    private void loadComment(final boolean isClearData) {
        // The load is for the tab whose list shows (while a tab switch is delivered both radio
        // buttons are checked). Only that tab's loading flag is tested. So a load on one tab does
        // not block a load on the other, but a second load on the same tab is dropped until the
        // first one has posted its result.
        final boolean isHost = list_host.getVisibility() == View.VISIBLE;
        if (isHost ? isHostLoading : isLatestLoading)
            return; // 避免重复加载数据

        if (isHost) {
            footer_host.setVisibility(View.VISIBLE);
            bar_host.setVisibility(View.VISIBLE);
            isHostLoading = true;
        } else {
            footer_latest.setVisibility(View.VISIBLE);
            bar_latest.setVisibility(View.VISIBLE);
            isLatestLoading = true;
        }

        // The network call runs on the executor thread; every view change waits for the Notifier,
        // which runs on the main handler.
        mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
            @Override
            public void run() {
                // The tab is the one shown when the load was queued, so a tab switch in between
                // does not change what is requested.
                int type;
                // The page counter lives in the adapter. For example, with adapter_host at page 2,
                // a scroll load asks for page 3, while a pull-to-refresh sets it to 0 and asks for
                // page 1.
                int pageNo;
                if (isHost) {
                    type = 3;
                    if (isClearData) {
                        adapter_host.setmCurPageNo(0);
                    }
                    pageNo = adapter_host.getmCurPageNo() + 1;
                } else {
                    type = 2;
                    if (isClearData) {
                        adapter_latest.setmCurPageNo(0);
                    }
                    pageNo = adapter_latest.getmCurPageNo() + 1;
                }
                // 加载评论数据
                final MbookCmreadProtobuf.ChapterCommentPage commentPage = netService.getBookCommentStatisticPage(bookId,
                        type, pageNo, PAGE_SIZE);
                mMainHandler.sendMessage(new Notifier<Void>() {
                    @Override
                    public void onNotified() {
                        // The result goes to the tab that started the load, even if the user has
                        // switched tabs during the request.
                        if (isHost) {
                            footer_host.setVisibility(View.GONE);
                            bar_host.setVisibility(View.GONE);
                            list_host.onRefreshComplete();
                        } else {
                            footer_latest.setVisibility(View.GONE);
                            bar_latest.setVisibility(View.GONE);
                            list_latest.onRefreshComplete();
                        }
                        // Both adapters are emptied even though only one tab was fetched; the
                        // other tab, now at zero items, loads again the next time it is selected.
                        if (isClearData) {
                            adapter_host.clearCommentPages();
                            adapter_latest.clearCommentPages();
                        }
                        if (commentPage != null) {
                            // A non-empty page is appended to the list of the tab that loaded it.
                            if (commentPage.getCommentCount() > 0) {
                                if (isHost) {
                                    adapter_host.addCommentPage(commentPage, true);
                                } else {
                                    adapter_latest.addCommentPage(commentPage, true);
                                }
                                txt_comment_null.setVisibility(View.GONE);
                            } else {
                                // The tip is chosen by the checked radio button rather than by
                                // isHost. It appears only if that tab's adapter is empty, for
                                // example when the latest tab gets zero comments on page 1; an
                                // empty later page after earlier results hides it.
                                if (radioBtn_host.isChecked()) {
                                    if (adapter_host.getCount() == 0) {
                                        txt_comment_null.setText("本书还没有最热评论，赶紧发表评论吧!");
                                        txt_comment_null.setVisibility(View.VISIBLE);
                                    } else {
                                        txt_comment_null.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (adapter_latest.getCount() == 0) {
                                        txt_comment_null.setText("本书还没有任何评论，赶紧发表评论吧!");
                                        txt_comment_null.setVisibility(View.VISIBLE);
                                    } else {
                                        txt_comment_null.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else {
                            mApp.showToastMsg("网络异常,评论加载失败");
                        }
                        // This clears the loading flag that loadComment set for the same tab.
                        if (isHost) {
                            isHostLoading = false;
                        } else {
                            isLatestLoading = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Required by OnScrollListener; scroll state is not used.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Prefetches when the last visible row is within 5 of the end. For example, with 12 items,
     * first visible 3 and 5 visible, 3 + 5 + 5 = 13 > 12, so it loads; repeated scroll callbacks
     * while a page is in flight are dropped by the loading flags.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (radioBtn_host.isChecked() && adapter_host != null && adapter_host.hasMoreComments() && totalItemCount >= PAGE_SIZE
                && firstVisibleItem + visibleItemCount + 5 > totalItemCount) {
            loadComment(false);
        } else if (radioBtn_latest.isChecked() && adapter_latest != null && adapter_latest.hasMoreComments() && totalItemCount >= PAGE_SIZE
                && firstVisibleItem + visibleItemCount + 5 > totalItemCount) {
            loadComment(false);
        }
    }

    /**
     * Handles this screen's buttons and also ids from the comment row layout; those row views
     * carry a CommentHolder tag whose position indexes the tab's adapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_reading_comment_item_comments_host:
                setReplyControlLayoutVisibles(v);
                break;
            // This button plays the audio of the comment the row quotes (getReferencedComment),
            // while the reply play button below plays the row's own audio.
            case R.id.btn_reading_comment_item_play_host:
                CommentHolder hostPlayHolder = (CommentHolder) v.getTag();
                tmpPlayPostion = hostPlayHolder.position;
                int referencedCommentId;
                String referencedAudioUrl;
                if (radioBtn_latest.isChecked()) {
                    referencedCommentId = adapter_latest.getItem(tmpPlayPostion).getReferencedComment().getId();
                    referencedAudioUrl = adapter_latest.getItem(tmpPlayPostion).getReferencedComment().getAudioUrl();
                } else {
                    referencedCommentId = adapter_host.getItem(tmpPlayPostion).getReferencedComment().getId();
                    referencedAudioUrl = adapter_host.getItem(tmpPlayPostion).getReferencedComment().getAudioUrl();
                }
                // Playback state: a tap on the comment that is playing pauses it; a tap on another
                // comment pauses the current one and loads the new one; when nothing is playing, a
                // tap on the last paused id resumes it and any other id is loaded fresh.
                if (isPlaying) {
                    if (currPlayCommentId == referencedCommentId) {
                        // 停止当前正在播放
                        speexPlayer.pausePlay();
                        isPlaying = false;
                        adapter_host.setPause();
                        adapter_latest.setPause();
                        break;
                    } else if (isPlaying) {
                        speexPlayer.pausePlay();
                        isPlaying = false;
                        adapter_host.setPause();
                        adapter_latest.setPause();
                    }
                    currPlayCommentId = referencedCommentId;
                    // The cache file is named by comment id, so comment 42 maps to the voice
                    // directory plus "42.spx" and is downloaded only once.
                    String vioceFilePath = Paths.getVoiceCommentDirectoryPath() + referencedCommentId + ".spx";
                    loadAndPlayVoiceComment(referencedAudioUrl, vioceFilePath);
                } else {
                    if (currPlayCommentId == referencedCommentId) { // 继续上次停止的位置，就直接播放
                        speexPlayer.continuePlay();
                        isPlaying = true;
                        adapter_host.setPlayingCommentId(currPlayCommentId);
                        adapter_latest.setPlayingCommentId(currPlayCommentId);
                    } else {
                        currPlayCommentId = referencedCommentId;
                        String vioceFilePath = Paths.getVoiceCommentDirectoryPath() + referencedCommentId + ".spx";
                        loadAndPlayVoiceComment(referencedAudioUrl, vioceFilePath);
                    }
                }
                break;
            case R.id.relative_reading_comment_item_comment_replys:
                setReplyControlLayoutVisibles(v);
                break;
            case R.id.btn_reading_comment_item_play_reply:
                CommentHolder replyPlayHolder = (CommentHolder) v.getTag();
                tmpPlayPostion = replyPlayHolder.position;
                int replyCommentId;
                String replyAudioUrl;
                if (radioBtn_host.isChecked()) {
                    replyCommentId = adapter_host.getItem(tmpPlayPostion).getId();
                    replyAudioUrl = adapter_host.getItem(tmpPlayPostion).getAudioUrl();
                } else {
                    replyCommentId = adapter_latest.getItem(tmpPlayPostion).getId();
                    replyAudioUrl = adapter_latest.getItem(tmpPlayPostion).getAudioUrl();
                }
                if (isPlaying) {
                    if (currPlayCommentId == replyCommentId) {
                        speexPlayer.pausePlay();
                        adapter_host.setPause();
                        adapter_latest.setPause();
                        isPlaying = false;
                        break;
                    } else if (isPlaying) {
                        speexPlayer.pausePlay();
                        isPlaying = false;
                        adapter_host.setPause();
                        adapter_latest.setPause();
                    }
                    currPlayCommentId = replyCommentId;
                    String vioceFilePath = Paths.getVoiceCommentDirectoryPath() + replyCommentId + ".spx";
                    loadAndPlayVoiceComment(replyAudioUrl, vioceFilePath);
                } else {
                    if (currPlayCommentId == replyCommentId) { // 继续上次停止的位置，就直接播放！
                        speexPlayer.continuePlay();
                        isPlaying = true;
                        adapter_host.setPlayingCommentId(currPlayCommentId);
                        adapter_latest.setPlayingCommentId(currPlayCommentId);
                    } else {
                        currPlayCommentId = replyCommentId;
                        String vioceFilePath = Paths.getVoiceCommentDirectoryPath() + replyCommentId + ".spx";
                        loadAndPlayVoiceComment(replyAudioUrl, vioceFilePath);
                    }
                }
                break;
            // The thumbs-up and report handlers read the comment from the tag on the clicked view
            // itself.
            case R.id.btn_reading_comment_item_reply_up:
                thumUpComment(v);
                break;
            case R.id.btn_reading_comment_item_reply_report:
                headUtil.reportBadComment(this, mApp, v, netService);
                break;
            // Stores the reply target for the next post; showKeyBoard also collapses the open
            // reply controls.
            case R.id.btn_reading_comment_item_reply_reply:// 点击回复某个用户
                CommentHolder holder = (CommentHolder) v.getTag();
                if (radioBtn_host.isChecked()) {
                    currentComment = adapter_host.getItem(holder.position);
                } else {
                    currentComment = adapter_latest.getItem(holder.position);
                }
                showKeyBoard();
                break;
            case R.id.btn_comment_book_comeBack:
                this.finish();
                break;
            // Opens the book page with this id under the "bookNo" extra and closes this screen.
            case R.id.btn_comment_book_look:
                Intent in = new Intent(context, BookInfoActivity.class);
                in.putExtra("bookNo", bookId);
                startActivity(in);
                finish();
                break;
            // This icon hides the keyboard and swaps the text bar for the voice bar; the audio
            // icon below swaps them back.
            case R.id.image_comment_book_statistic_text:
                hideKeyBoard();
                linear_audio.setVisibility(View.VISIBLE);
                linear_text.setVisibility(View.GONE);
                break;
            case R.id.btn_comment_book_statistic_commit:
                // Trimmed, so spaces do not count toward the 5-character minimum in
                // commitTextComment.
                String content = editor_comment_text.getText().toString().trim();
                commitTextComment(content);
                break;
            case R.id.image_comment_book_satistic_audio:
                showKeyBoard();
                linear_audio.setVisibility(View.GONE);
                linear_text.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Step 1: 播放之前先检查文件是否存在,存在就直接播放,不存在就先下载 Step 2: 下载成功后直接播放
     */
    private void loadAndPlayVoiceComment(String audioUrl, String vioceFilePath) {
        boolean isVoiceFileCached = new File(vioceFilePath).exists();
        if (isVoiceFileCached) {
            adapter_host.setPlayingCommentId(currPlayCommentId);
            adapter_latest.setPlayingCommentId(currPlayCommentId);
            // Mode 1 is not AudioManager.MODE_IN_CALL (2), so playback always goes through the
            // speaker mode here.
            playVoiceComment(1, vioceFilePath);
        } else {
            // The URL goes in first and the path second. GetVoiceCommentAndPlay hands them to the
            // loader as its audioUrl and savePath parameters, in that order.
            new GetVoiceCommentAndPlay().execute(audioUrl, vioceFilePath);
        }
    }

    /**
     * 点赞
     */
    final private void thumUpComment(final View v){
        if (mApp.getUserInfo() == null) {// 未登录
            LoginPopupWindow.LoginResult loginCallback = new LoginPopupWindow.LoginResult() {
                @Override
                public void callbackForResult(boolean result, boolean isUserCanceled) {
                    if (result && !isUserCanceled) {
                        thumUpComment(v);
                    }
                }
            };
            new LoginPopupWindow(context, mApp, 0, true, loginCallback).showLoginDialog();
        } else {
            mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
                @Override
                public void run() {
                    final CommentHolder holder = (CommentHolder) v.getTag();
                    final int result = netService.thumUpReportComment(holder.commentId,
                            mApp.getUserInfo().getUserNo(), 1);
                    mApp.getMainHandler().sendMessage(new Notifier<Void>() {
                        @Override
                        public void onNotified() {
                            switch (result) {
                                case 0:
                                    mApp.showToastMsg("网络异常,操作失败,请重试.");
                                    break;
                                case 1:
                                    Button button = (Button) v;
                                    // The button text holds the count, so "7" becomes "8"; both
                                    // adapters are also told so their stored count for that
                                    // comment changes too.
                                    button.setText(String.valueOf(Integer.parseInt(button.getText().toString()) + 1));
                                    adapter_host.notifyGoodCountChange(holder.commentId);
                                    adapter_latest.notifyGoodCountChange(holder.commentId);
                                    break;
                                case 2:
                                    mApp.showToastMsg("重复打分无效.");
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 提交评论 文字
     */
    private void commitTextComment(final String content) {
        if (content.length() < 5) {
            mApp.showToastMsg("评论内容不能少于5个字.");
        } else if ((System.currentTimeMillis() - mApp.mLastCommentInReadingBoardTimestamp) / 1000 <= 15) {
            mApp.showToastMsg("您发表评论的速度太快了,歇歇吧.");
        } else if (content.equals(mApp.mLastCommentText)) {
            mApp.showToastMsg("评论内容不能重复");
        } else {
            int referencedCommentId = 0;
            if(currentComment!=null){
                referencedCommentId = currentComment.getId();
            }
            // A final copy is needed because the login callback below captures it.
            final int referencedCommentIds = referencedCommentId;
            if (mApp.getUserInfo() == null) {// 未登录
                LoginPopupWindow.LoginResult loginCallback = new LoginPopupWindow.LoginResult() {
                    @Override
                    public void callbackForResult(boolean result, boolean isUserCanceled) {
                        if (result && !isUserCanceled) {
                            // This path, after a login, posts without updating the last-comment
                            // timestamp or text, so the next post is not throttled against it.
                            postComment(mApp.getUserInfo().getUserNo(),referencedCommentIds, content);
                        }
                    }
                };
                new LoginPopupWindow(context, mApp, 0, true, loginCallback).showLoginDialog();
            } else {
                mApp.mLastCommentInReadingBoardTimestamp = System.currentTimeMillis();
                mApp.mLastCommentText = content;
                postComment(mApp.getUserInfo().getUserNo(),referencedCommentIds, content);
            }
        }
    }

    /**
     * Posts on the executor; a returned id greater than 0 means success. On success it clears the
     * editor, hides the keyboard, reloads page 1 of the visible tab and fires the success
     * callback.
     */
    private void postComment(final int creatorNo,final int  referencedCommentId, final String content) {
        mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
            @Override
            public void run() {
                final int commentId = netService.postTextComment(bookId, 0L, creatorNo,
                        referencedCommentId,content);
                hideKeyBoard();
                mMainHandler.sendMessage(new Notifier<Void>() {
                    @Override
                    public void onNotified() {
                        if (commentId > 0) {
                            txt_comment_null.setVisibility(View.GONE);
                            editor_comment_text.setText("");
                            MiscUtil.hideKeyboard(BookCommentStatisticActivity.this);
                            loadComment(true);
                            mApp.showToastMsg("发表评论成功");
                            if (mOnPostCommentCallback != null) {
                                mOnPostCommentCallback.onPostCommentSucceeded();
                            }
                        } else {
                            mApp.showToastMsg("网络异常,发表评论失败,请稍后重试.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Hiding needs a window token, so nothing happens when no view has focus.
     */
    private void hideKeyBoard() {
        InputMethodManager im = (InputMethodManager) editor_comment_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showKeyBoard() {
        editor_comment_text.requestFocus();
        editor_comment_text.setFocusable(true);
        ((InputMethodManager) editor_comment_text.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                InputMethodManager.HIDE_NOT_ALWAYS);
        // Passing -1 with true collapses the reply controls in the current tab while the user
        // types.
        if (radioBtn_host.isChecked()) {
            adapter_host.setReplyControlLayoutVisivible(-1, true);
        } else {
            adapter_latest.setReplyControlLayoutVisivible(-1, true);
        }
    }

    /**
     * Toggles the reply controls for the tapped row: if they are showing, -1 collapses them,
     * otherwise the row's position opens them.
     */
    public void setReplyControlLayoutVisibles(View v) {
        CommentHolder holder = (CommentHolder) v.getTag();
        if (radioBtn_host.isChecked()) {
            if (holder.linear_reply_control.getVisibility() == View.VISIBLE) {
                adapter_host.setReplyControlLayoutVisivible(-1, true);
            } else {
                adapter_host.setReplyControlLayoutVisivible(holder.position, false);
            }
        } else {
            if (holder.linear_reply_control.getVisibility() == View.VISIBLE) {
                adapter_latest.setReplyControlLayoutVisivible(-1, true);
            } else {
                adapter_latest.setReplyControlLayoutVisivible(holder.position, false);
            }
        }
    }

    /**
     * Only the newly checked button acts, since the other button's unchecked event carries no
     * work. The chosen list is shown, and its first page loads only if its adapter is empty;
     * otherwise the spinner and the empty tip are hidden.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.radioBtn_host:
                if (isChecked) {
                    list_host.setVisibility(View.VISIBLE);
                    list_latest.setVisibility(View.GONE);
                    if (adapter_host.getCount() > 0) {
                        footer_host.setVisibility(View.GONE);
                        bar_host.setVisibility(View.GONE);
                        txt_comment_null.setVisibility(View.GONE);
                    } else {
                        loadComment(false);
                    }
                }
                break;
            case R.id.radioBtn_latest:
                if (isChecked) {
                    list_host.setVisibility(View.GONE);
                    list_latest.setVisibility(View.VISIBLE);
                    if (adapter_latest.getCount() > 0) {
                        footer_latest.setVisibility(View.GONE);
                        bar_latest.setVisibility(View.GONE);
                        txt_comment_null.setVisibility(View.GONE);
                    } else {
                        loadComment(false);
                    }
                }
                break;
        }
    }

    /**
     * Part For Voice Chat Begin
     */
    private static final int VOICE_PLAY_MODE_EARPIECE = AudioManager.MODE_IN_CALL; // 听筒模式
    /**
     * playVoiceComment compares its mode against the earpiece value only, so any other value gives
     * this normal speaker mode.
     */
    private static final int VOICE_PLAY_MODE_SPEAKER_PHONE = AudioManager.MODE_NORMAL; // 扬声器模式
    private AudioManager mAudioManager;

    private PopupWindow mSpeakerVolumnPopwin;
    private TextView mVoiceLeftSeconds;

    private SpeexRecorder speexRecorder;
    /**
     * The countdown runs 60 000 ms in 1 000 ms ticks.
     */
    private int MAX_VOICE_SECONDS = 60;
    private int DEFAULT_TIMER_INTERVAL = 1;
    /**
     * Seconds recorded so far, set on each tick and sent as audioDuration; below 3 the recording
     * is thrown away.
     */
    private int mVoiceTime = 0;
    private AdvancedCountdownTimer mCountdownTimer = null;
    /**
     * Set when the countdown stops the recording itself, so the later finger release does not stop
     * and upload a second time.
     */
    private boolean isTimerFinished = false;
    /**
     * Timestamp-based name shared by the recorder, the upload task and the cleanup after upload.
     */
    private String tmpVoiceFileName;

    /**
     * Filled from the popup's views on the first volume message, then reused.
     */
    private List<View> mVolumnBars = new ArrayList<View>();

    private SpeexPlayer speexPlayer;
    /**
     * 0 means there is no paused comment to resume; reset on play end and on a failed download.
     */
    private int currPlayCommentId;
    private int tmpPlayPostion = 0;
    private boolean isPlaying = false;

    /**
     * Created on the main thread, so recorder volume updates, player end and the upload trigger
     * all run on the UI thread.
     */
    private Handler mVoiceHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SpeexRecorder.MSG_VOLUME: // 录音音量刷新
                    Bundle data = msg.getData();
                    // A missing value counts as 0, which leaves all six bars blank.
                    int curVolumn = data.getInt("PCM_VOLUME", 0);
                    updateVoiceVolumnBars(curVolumn);
                    break;
                case SpeexPlayer.MSG_PLAY_END: // 播放结束
                    // Clears the playing id so the next tap loads afresh, restores normal audio
                    // mode and shows both lists as paused.
                    isPlaying = false;
                    currPlayCommentId = 0;
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    adapter_host.setPause();
                    adapter_latest.setPause();
                    break;
                case 13: // 上传录音文件
                    // Message 13 comes from the Timer thread in stopAndUploadVoiceComment;
                    // starting the AsyncTask here keeps its execute on the main thread.
                    new UploadVoiceComment().execute(tmpVoiceFileName);
                    break;
            }
        }
    };

    /**
     * Returning false leaves the event unconsumed, so the button still handles its own press
     * state.
     */
    View.OnTouchListener mPressedToRecordVoiceCommentListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mApp.getUserInfo() == null) {
                        // A null callback means that after logging in the user has to press again
                        // to record.
                        new LoginPopupWindow(context, mApp, 0, true, null).showLoginDialog();
                    } else if (mApp.mLastCommentInReadingBoardTimestamp == 0
                            || (System.currentTimeMillis() - mApp.mLastCommentInReadingBoardTimestamp) > 15 * 1000) {
                        // The throttle timestamp is taken when recording starts; a recording
                        // shorter than 3 seconds sets it back to 0 so the user can retry at once.
                        mApp.mLastCommentInReadingBoardTimestamp = System.currentTimeMillis();
                        startRecordVoiceComment();
                    } else {
                        mApp.showToastMsg("您发表评论的速度太快了,歇歇吧.");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (speexRecorder != null && speexRecorder.isRecording() && !isTimerFinished) {
                        stopAndUploadVoiceComment();
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * The popup is rebuilt for each recording, while the countdown and the recorder are created
     * once and then reused with a new file name and handler.
     */
    private void startRecordVoiceComment() {
        initSpeakerVolumnPopwin();
        tmpVoiceFileName = System.currentTimeMillis() + ".spx";

        if (mCountdownTimer == null) {
            mCountdownTimer = new AdvancedCountdownTimer(MAX_VOICE_SECONDS * 1000, DEFAULT_TIMER_INTERVAL * 1000) {
                @Override
                public void onTick(long millisUntilFinished, int percent) {
                    mVoiceLeftSeconds.setText("倒计时 :  " + (millisUntilFinished / 1000) + "  秒");
                    // For example, 57 400 ms left gives 57 whole seconds, so 3 seconds have been
                    // recorded.
                    mVoiceTime = (int) (MAX_VOICE_SECONDS - millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    isTimerFinished = true;
                    // Hitting zero counts as the full 60 seconds and uploads at once.
                    mVoiceTime = MAX_VOICE_SECONDS;
                    mVoiceLeftSeconds.setText("倒计时 :  0  秒");
                    stopAndUploadVoiceComment();
                }
            };
        }

        // Reset so a release before the first tick counts as 0 seconds and is refused.
        mVoiceTime = 0;
        if (speexRecorder == null) {
            speexRecorder = new SpeexRecorder(tmpVoiceFileName, mVoiceHandler);
        } else {
            speexRecorder.setToSaveFileName(tmpVoiceFileName);
            speexRecorder.setVolumeHandler(mVoiceHandler);
        }
        Thread thread = new Thread(speexRecorder);
        thread.start();

        isTimerFinished = false;
        mCountdownTimer.reset();
        speexRecorder.setRecording(true);

        showSpeakerVolumnPopwin();
    }

    /**
     * Stops the recorder and countdown and closes the popup; a recording of at least 3 seconds is
     * uploaded 1 500 ms later through message 13.
     */
    private void stopAndUploadVoiceComment() {
        speexRecorder.setRecording(false);
        mCountdownTimer.cancle();
        dismissSpeakerVolumnPopwin();
        if (mVoiceTime < 3) {
            mApp.showToastMsg("语音评论时长不能少于3秒哦.");
            mApp.mLastCommentInReadingBoardTimestamp = 0;
        } else {
            mTimer.schedule(new TimerTask() { // 延迟1500ms后上传
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 13;
                            mVoiceHandler.sendMessage(message);
                        }
                    },
                    1500);
        }
    }

    /**
     * One timer thread serves every delayed upload for the activity's lifetime.
     */
    public Timer mTimer = new Timer();

    /**
     * Sets the stream volume to its current value with FLAG_PLAY_SOUND, then picks the earpiece or
     * speaker mode. A new SpeexPlayer is made for each play, and it reports MSG_PLAY_END to
     * mVoiceHandler.
     */
    private void playVoiceComment(int playMode, String filenPath) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND);
        if (playMode == VOICE_PLAY_MODE_EARPIECE) {
            mAudioManager.setMode(VOICE_PLAY_MODE_EARPIECE);
        } else {
            mAudioManager.setMode(VOICE_PLAY_MODE_SPEAKER_PHONE);
        }
        speexPlayer = new SpeexPlayer(filenPath, mVoiceHandler);
        speexPlayer.startPlay();
        isPlaying = true;
    }

    /**
     * The popup window cannot take focus, and touches outside it are allowed.
     */
    private void initSpeakerVolumnPopwin() {
        View contentView = mLayoutInflater.inflate(R.layout.speaker_volumn_layer, null);
        mVoiceLeftSeconds = (TextView) contentView.findViewById(R.id.tvAudioLeftSeconds);
        mSpeakerVolumnPopwin = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSpeakerVolumnPopwin.setFocusable(false);
        mSpeakerVolumnPopwin.setOutsideTouchable(true);
    }

    private void showSpeakerVolumnPopwin() {
        mVoiceLeftSeconds.setText("倒计时 :  60  秒");
        mSpeakerVolumnPopwin.showAtLocation(btn_commit_audio, Gravity.CENTER, 0, 0);
    }

    private void dismissSpeakerVolumnPopwin() {
        if (mSpeakerVolumnPopwin != null)
            mSpeakerVolumnPopwin.dismiss();
    }

    /**
     * Each 10 volume units lights one bar, capped at six. For example, 37 lights 3 bars and blanks
     * 3, 75 caps to 6, and anything below 10 lights none.
     */
    private void updateVoiceVolumnBars(int currVolumn) {
        if (mVolumnBars.isEmpty()) {
            View contentView = mSpeakerVolumnPopwin.getContentView();
            mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_first));
            mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_second));
            mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_thrid));
            mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_four));
            mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_five));
            mVolumnBars.add(contentView.findViewById(R.id.volumn_bar_six));
        }
        int reange = currVolumn / 10;
        if (reange > 6)
            reange = 6;
        for (int i = 0; i < reange; i++) {
            mVolumnBars.get(i).setBackgroundColor(getResources().getColor(R.color.volumn_fill));
        }
        for (int i = reange; i < mVolumnBars.size(); i++) {
            mVolumnBars.get(i).setBackgroundColor(getResources().getColor(R.color.volumn_blank));
        }
    }

    /**
     * Sends the recorded file with its form fields (book id, chapter 0, user, file name, duration
     * in seconds, reply id); any non-zero result counts as success.
     */
    class UploadVoiceComment extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String voiceFileName = params[0];
            String voiceFileFullPath = Paths.getVoiceCommentDirectoryPath() + voiceFileName;

            int replyNo = 0;
            if(currentComment != null){
                replyNo = currentComment.getId();
            }

            Map<String, String> param = new HashMap<String, String>();
            param.put("bookNo", String.valueOf(bookId));
            param.put("chapterId", String.valueOf(0));
            param.put("creatorNo", String.valueOf(mApp.getUserNo()));
            param.put("audioName", voiceFileName);
            param.put("audioDuration", String.valueOf(mVoiceTime)); // Seconds
            param.put("referencedCommentId", String.valueOf(replyNo));
            return netService.postVoiceComment(param, voiceFileFullPath);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the reply target is cleared, the local recording is deleted and the
            // visible tab reloads page 1.
            if (result != 0) {
                currentComment = null;
                mApp.showToastMsg("发表语音评论成功!");
                // 清除本次基于时间戳命名的录音缓存文件
                String tmpVoiceFilePath = Paths.getVoiceCommentDirectoryPath()
                        + tmpVoiceFileName;
                File tmpVoiceFile = new File(tmpVoiceFilePath);
                if (tmpVoiceFile.exists()) {
                    tmpVoiceFile.delete();
                }
                loadComment(true);
            } else {
                mApp.showToastMsg("发表语音评论失败!");
            }
        }
    }

    /**
     * Downloads a voice file behind a spinner dialog that is created once and reused. The
     * arguments are the URL and then the save path, and the result is either "-1" or the path of
     * the saved file.
     */
    class GetVoiceCommentAndPlay extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            if (loadingTipDialog == null) {
                loadingTipDialog = new ProgressDialog(context);
                loadingTipDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingTipDialog.setMessage("语音提取中...");
            }
            loadingTipDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String audioUrl = params[0];
            String savePath = params[1];
            return netService.loadVioceCommentFile(new HttpGet(), audioUrl,
                    savePath);
        }

        @Override
        protected void onPostExecute(String result) {
            loadingTipDialog.dismiss();
            // Playback starts only if the returned path really exists on disk.
            if (!"-1".equals(result)) {
                boolean isVoiceFileCached = new File(result).exists();
                if (isVoiceFileCached) {
                    adapter_host.setPlayingCommentId(currPlayCommentId);
                    adapter_latest.setPlayingCommentId(currPlayCommentId);
                    playVoiceComment(1, result);
                }
            } else {
                currPlayCommentId = 0; // nothing to resume: a new tap fetches the voice again
                mApp.showToastMsg("提取语音失败，请稍后再试！");
            }
        }
    }

    /**
     * Pauses any playing audio, marks both adapters paused and always puts the audio mode back to
     * normal.
     */
    public void stopVoicePlayer() {
        if (isPlaying) {
            speexPlayer.pausePlay();
            isPlaying = false;
            adapter_host.setPause();
            adapter_latest.setPause();
        }
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so that audio stops and the audio mode is reset when the
        // screen closes.
        stopVoicePlayer();
    }

    /**
     * 首图片消息处理器
     */
    private final class UIHandler extends Handler {
        /**
         * Only the head-image message code redraws both lists; every other message is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Head_Cover_DownSecusess:
                    adapter_host.notifyDataSetChanged();
                    adapter_latest.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
}
