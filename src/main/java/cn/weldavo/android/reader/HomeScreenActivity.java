/*
 * Acts as the app's home screen and launch controller. On first run it queues background seeding
 * of stored book data and default folders, and it may start the unread-message service and fetch
 * rule updates. Startup then goes through doInit, either straight away or after the password
 * dialog succeeds. doInit either opens the reader for a saved book and finishes, plays a
 * full-screen welcome, or builds the main three-screen pager. The pager and the RadioGroup are
 * kept in step by the ScreenChange and HomeRadioderGroupChange listeners. Key handling walks a
 * fixed order of states before a double back press within two seconds quits the process.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.rule.CmreadRegulation;
import cn.weldavo.android.utils.LocalFileSearch;
import cn.weldavo.android.utils.PrestoreBookPersistUtil;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.utils.SysUtils;
import cn.weldavo.android.view.AchievementView;
import cn.weldavo.android.view.BookcaseView;
import cn.weldavo.android.view.LoginPopupWindow;
import cn.weldavo.android.view.MenuView;
import cn.weldavo.android.view.OnlineView;
import cn.weldavo.android.view.ScrollLayout;
import cn.weldavo.android.view.WelcomeView;
import cn.weldavo.android.view.dialog.AppEncryptDialog;

import com.umeng.analytics.MobclickAgent;

public class HomeScreenActivity extends BaseActivity {
    AchievementView achievementView;
    BookcaseView bookcaseView;
    OnlineView onlineView;
    View welcomeLayout;
    ScrollLayout main_scroll;
    public MenuView menuView;
    RadioGroup radioderGroup;
    Animation welcomeAnim;
    LayoutInflater inflater;

    Button inBookcaseBut;
    WelcomeView welcomeView;

    MbookReaderApplication mApp;

    PopupWindow mPopupWindow;

    /**
     * Starts at zero, so the first back press is always more than two seconds after it and only
     * shows the exit toast.
     */
    private long lastPressBackKeyTime; //记录点击退出按钮的时间

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mApp = getMBookApplication();

        // 初始化应用预先存储的信息
        if (mApp.getSysSetting().init_data) {
            // The flag is cleared and persisted before the tasks are queued, so later launches
            // never queue them again, whether or not the tasks finish.
            mApp.getSysSetting().init_data = false;
            mApp.putBooleanSetting("init_data", false);
            mApp.getOnlineSetting().updateSortTime = System.currentTimeMillis();
            mApp.putLongSetting("updateSortTime", mApp.getOnlineSetting().updateSortTime);
            // The shelf refresh message is sent inside the same runnable, so it is sent only after
            // the prestore init has returned.
            mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {

                @Override
                public void run() {
                    // 预先存储图书的信息
                    new PrestoreBookPersistUtil().init(HomeScreenActivity.this);

                    mApp.sendBookShelfRefreshMessage();
                }
            });
            mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {

                @Override
                public void run() {
                    LocalFileSearch.addDefaultFavoriteFolder();
                }
            });

        }

        // "session锁定时长"设置成10分钟
        MobclickAgent.setSessionContinueMillis(10 * 60 * 1000);
        // 加密密码验证
        if (StringUtil.isNotEmpty(mApp.getSysSetting().appsEncryptPasswd)) {
            // With a password set, doInit runs only from the dialog's success callback. The
            // service start and rule update below still run at once, whatever the dialog's
            // outcome.
            AppEncryptDialog dlg = new AppEncryptDialog(HomeScreenActivity.this, mApp, new AppEncryptDialog.SuccessCallback() {

                @Override
                public void callback() {
                    doInit();
                }
            });

            dlg.show();
        } else {
            doInit();
        }
        if (mApp.getSysSetting().msg_push) { // 显示设置有消息推送
            Intent intent = new Intent(HomeScreenActivity.this, CheckUnreadMsgService.class);
            startService(intent);
        }

        // 更新规则文件
        if (NetService.get().isNetworkAvailable()) {
            mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {

                @Override
                public void run() {
                    // Passes the current rule's update time to the fetch. The result is kept only
                    // if it is non-empty and longer than 500 characters; otherwise the current
                    // rule is left untouched.
                    String ruleContent = NetService.get().getCmreadLatestRegulation(CmreadRegulation.get().getUpdateTime());
                    if (StringUtil.isNotEmpty(ruleContent) && ruleContent.length() > 500) {
                        // 保存规则
                        CmreadRegulation.get().saveRegulationFile(ruleContent);
                        // 更新规则
                        CmreadRegulation.get().updateRegulation(true);
                    }

                }
            });
        }
    }

    private void doInit() {
        // A positive stored id skips the home screen. For example, id 42 starts the reader with
        // action "42" and finishes this activity. Zero or a negative id falls through to the
        // normal start.
        int enterBookId = mApp.getIntSetting("directlyReaderBookId");
        if (enterBookId > 0) {
            Intent intent = new Intent(HomeScreenActivity.this,
                    MbookReaderActivity.class);
            intent.setAction(String.valueOf(enterBookId));// setAction bookId
            startActivity(intent);
            finish();
        } else {

            String open = getIntent().getStringExtra("open");
            // The welcome plays only when the "open" extra is null or empty and the setting is on.
            // A launch carrying a non-empty "open" value goes straight to the main view.
            if ((open == null || open.equals("")) && mApp.getSysSetting().welcomeAnimation) {
                // 全屏显示欢迎页
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setContentView(R.layout.welcome);
                welcomeLayout = findViewById(R.id.welcomeCanvasLayout);
                welcomeAnim = AnimationUtils
                        .loadAnimation(this, R.anim.welcome_out);
                inBookcaseBut = (Button) findViewById(R.id.inBookcastBut);
                welcomeView = (WelcomeView) findViewById(R.id.welcomeCanvas);
                // When the welcome ends, the full-screen state is removed first, and then
                // initMainView replaces the welcome layout with the main one.
                welcomeView.setShowEndsListener(new WelcomeView.ShowEndsListener() {

                    @Override
                    public void showEnd() {
                        closeWelcome();
                        initMainView();
                    }
                });
                // The canvas and the button only clear the play flag, in the same way a key press
                // does in onKeyDown.
                welcomeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        welcomeView.play = false;
                    }
                });
                inBookcaseBut.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        welcomeView.play = false;
                    }
                });
            } else {
                initMainView();
            }
        }

    }

    public void initMainView() {
        // The guide is shown once: the flag is cleared and persisted before the guide starts, and
        // the main view is still built underneath it.
        if (mApp.getSysSetting().enchiridion) {
            mApp.getSysSetting().enchiridion = false;
            mApp.putBooleanSetting("enchiridion", false);
            Intent inGuide = new Intent();
            inGuide.setClass(getApplicationContext(), GuideActivity.class);
            startActivity(inGuide);
        }
        setContentView(R.layout.main);
        main_scroll = (ScrollLayout) findViewById(R.id.main_scroll);
        inflater = LayoutInflater.from(this);
        achievementView = new AchievementView(this, mApp);
        bookcaseView = new BookcaseView(this, mApp);
        onlineView = new OnlineView(this, mApp);

        // The order of these calls fixes the screen indices: 0 is achievements, 1 is the bookcase
        // and 2 is online. ScreenChange, HomeRadioderGroupChange and onKeyDown all rely on this
        // numbering.
        main_scroll.addView(achievementView.view);
        main_scroll.addView(bookcaseView.mBookCaseView);
        main_scroll.addView(onlineView.view);

        radioderGroup = (RadioGroup) findViewById(R.id.home_radio);
        main_scroll
                .setOnScreenChangeListener(new ScreenChange(this));
        radioderGroup
                .setOnCheckedChangeListener(new HomeRadioderGroupChange());

        // 每次启动程序登录
        if (mApp.getMemberSetting().isAutoSignIn) {
            // The login popup appears only when auto sign-in is on and no user info is held yet.
            if (mApp.getUserInfo() == null) {
                LoginPopupWindow lp = new LoginPopupWindow(this, mApp, 0, false, null);
                lp.showLoginDialog();
            }
        }

        // 初始化版本更新等view
        menuView = new MenuView(HomeScreenActivity.this, LayoutInflater.from(this), mApp);
        // Until this line mPopupWindow is null, so onCreateOptionsMenu shows nothing while the
        // welcome or the password dialog is up.
        mPopupWindow = menuView.getPopupWindow();
        // 版本检测
        if (mApp.getSysSetting().versionUpdateChecking) {
            menuView.appUpdateCheck(false);
        }
        // 消息推荐处理
        String to = getIntent().getStringExtra("open");
        // The value "commentary" opens screen 0 and checks its button. "notice" and any other
        // non-null value, including an empty string, leave the screen as it is and skip check-in.
        // Check-in runs only when there is no "open" extra at all.
        if (to != null) {
            if (!to.equals("notice")) {
                if (to.equals("commentary")) {
                    // 点评页面
                    main_scroll.setDefaultScreen(0);
                    RadioButton rb1 = (RadioButton) findViewById(R.id.home_radio_button1);
                    rb1.setChecked(true);
                }
            }

        } else {
            // 自动签到
            menuView.checkIn();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // main_scroll is null if the main view has not been built, for example while the welcome
        // screen is still playing; the screen is then left as it is.
        if (intent != null) {
            // 消息推荐处理
            String to = intent.getStringExtra("open");
            if (to != null) {
                if (to.equals("notice")) {
                    // 通知页面
                    if (onlineView != null) {
                    }
                } else if (to.equals("commentary") && main_scroll != null) {
                    // 点评页面
                    main_scroll.snapToScreen(0);
                }
            }
            // super.onNewIntent is reached only for a non-null intent.
            super.onNewIntent(intent);
        }
    }

    /**
     * Requires initMainView to have run first, because main_scroll is assigned only there.
     */
    public void snapToScreen(int currentScreenIndex) {
        main_scroll.snapToScreen(currentScreenIndex);
    }

    public void closeWelcome() {
        // Starts the exit animation on the welcome layout. It then drops FLAG_FULLSCREEN through
        // the window attributes and clears FLAG_LAYOUT_NO_LIMITS, undoing the full-screen state
        // set in doInit.
        welcomeLayout.setAnimation(welcomeAnim);
        welcomeAnim.start();
        WindowManager.LayoutParams attrs = getWindow()
                .getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    class ScreenChange implements ScrollLayout.OnScreenChangeListener {
        HomeScreenActivity ac = null;

        public ScreenChange(HomeScreenActivity ac) {
            this.ac = ac;
        }

        @Override
        public void onScreenChange(int currentIndex) {
            // The listener is detached while a button is checked by code, so
            // HomeRadioderGroupChange does not fire and snap the pager again. A fresh listener is
            // attached afterwards. Indices outside 0 to 2 leave the buttons unchanged.
            radioderGroup.setOnCheckedChangeListener(null);
            switch (currentIndex) {
                case 0:
                    radioderGroup.check(R.id.home_radio_button1);
                    // Returning to screen 0 also refreshes the achievement data.
                    achievementView.setAchievement();
                    break;
                case 1:
                    radioderGroup.check(R.id.home_radio_button2);
                    break;
                case 2:
                    radioderGroup.check(R.id.home_radio_button3);
                    break;
            }
            radioderGroup
                    .setOnCheckedChangeListener(new HomeRadioderGroupChange());
        }
    }

    class HomeRadioderGroupChange implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps each radio button to its pager screen, matching the order in which the views
            // were added in initMainView.
            switch (checkedId) {
                case R.id.home_radio_button1:
                    main_scroll.snapToScreen(0);
                    break;
                case R.id.home_radio_button2:
                    main_scroll.snapToScreen(1);
                    break;
                case R.id.home_radio_button3:
                    main_scroll.snapToScreen(2);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first two branches act on any key, not only back. A playing welcome is stopped
        // first, then a hidden bookcase is shown again. Only after that does the back key close
        // shelf editing, return to screen 1 or count toward exit.
        if (welcomeView != null && welcomeView.play) {
            welcomeView.play = false;
            return true;
        } else if (bookcaseView != null && !bookcaseView.bookcaseShow) {
            bookcaseView.setBookcaseShow();
            return true;
        } else if (bookcaseView != null && keyCode == KeyEvent.KEYCODE_BACK) {

            // 判断显示主页顶部的编辑按钮点击事件中控制的"编辑书架"UI是否消失
            if (bookcaseView.hideBookshelfSetting(false)) {
                return true;
            }

            // From screen 0 or 2, back returns to the bookcase screen instead of counting toward
            // exit.
            if (main_scroll.getCurScreen() != 1) {
                main_scroll.snapToScreen(1);
            } else {
                boolean isBackKeyPressedTwice = false;
                long currentTime = System.currentTimeMillis();
                // For example, a press at 0 ms shows the toast and is recorded. A second press at
                // 1500 ms gives 1500, which is under 2000, so the app quits. A second press at
                // 2500 ms instead shows the toast again and records 2500.
                if (currentTime - lastPressBackKeyTime < 2 * 1000) {
                    // 在2S钟内连续点击了两次backkey
                    isBackKeyPressedTwice = true;
                } else {
                    lastPressBackKeyTime = currentTime;
                    mApp.showToastMsg("再按一次退出程序");
                }

                if (isBackKeyPressedTwice) {
                    quitApp();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void quitApp() {
        // 关闭客户端检查后台的服务
        Intent unReadServerIntent = new Intent(this, CheckUnreadMsgService.class);
        // The service is stopped and doForceQuit is called before the process is killed, because
        // nothing runs after killAppProcess.
        stopService(unReadServerIntent);
        // 收尾线程
        doForceQuit();
        // 请杀死进程
        SysUtils.killAppProcess();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The popup contents are refreshed before it is shown centred on mainLayout with offsets
        // of 17 by 17. Returning false keeps the system menu from appearing.
        if (mPopupWindow != null) {
            menuView.updatePopupWindow();
            mPopupWindow.showAtLocation((View) findViewById(R.id.mainLayout), Gravity.CENTER | Gravity.CENTER, 17, 17);
            mPopupWindow.update();
        }

        return false;// 屏蔽菜单
    }
}
