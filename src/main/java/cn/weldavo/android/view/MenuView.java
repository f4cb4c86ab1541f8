package cn.weldavo.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.weldavo.android.adapters.AppsAdapter;
import cn.weldavo.android.adapters.DownloadManegerAdapter;
import cn.weldavo.android.adapters.MenuAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BMenuItem;
import cn.weldavo.android.pojo.BookDownloadTask;
import cn.weldavo.android.pojo.MUpdateInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.RecommendAppsList;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.reader.SuggestionFeedbackSessionListActivity;
import cn.weldavo.android.reader.UpdateAppService;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.utils.SysUtils;
import cn.weldavo.android.view.dialog.AlertDialog;

import org.apache.http.client.methods.HttpGet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 主界面的菜单：下载管理、应用推荐、意见反馈、软件加密、关于（检查更新）和退出；
 * also the start-up version check and the daily check-in.
 */
public class MenuView {
	HomeScreenActivity ac;
	LayoutInflater inflater;
	MbookReaderApplication app;
	PopupWindow popupWindow;
	MenuAdapter menuAdapter;
	/**
	 * The Handler binds to the thread that constructs MenuView. Results from the executor are
	 * posted through it before they touch any view.
	 */
	Handler handler = new Handler();

	/**
	 * The download popup's receiver and reloadDownloadTasks share these fields. Each reload
	 * replaces both, so the receiver always walks the current list.
	 */
	List<BookDownloadTask> downloadTasks;
	DownloadManegerAdapter downloadAdapter;

	public MenuView(HomeScreenActivity ac, LayoutInflater inflater, MbookReaderApplication app) {
		this.ac = ac;
		this.inflater = inflater;
		this.app = app;
		View contentView = inflater.inflate(R.layout.bookcase_menu, null);
		GridView grid = (GridView) contentView.findViewById(R.id.bookcaes_menu_list);
		menuAdapter = new MenuAdapter(ac, buildItems());
		grid.setAdapter(menuAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu is dismissed before the item runs, so an item that opens its own popup
				// does not sit on top of the menu.
				popupWindow.dismiss();
				((MenuAdapter.ViewHolder) view.getTag()).item.onClick();
			}
		});
		popupWindow = newPopup(contentView, R.id.bookcaseMenuCancel);
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	/**
	 * 每次显示菜单前刷新菜单项（加密项随是否已设密码变化）
	 */
	public void updatePopupWindow() {
		// Call this before each show, so the fourth item's label follows the current password
		// setting.
		menuAdapter.updateData(buildItems());
	}

	private BMenuItem[] buildItems() {
		// The array order is the grid order. Only the fourth label depends on whether a launch
		// password is set.
		boolean locked = StringUtil.isNotEmpty(app.getSysSetting().appsEncryptPasswd);
		return new BMenuItem[] {
				new BMenuItem(R.drawable.dumaneger_icon, "下载管理", new BMenuItem.ClickEvent() {
					public void onClick() {
						showDownloadManager();
					}
				}),
				new BMenuItem(R.drawable.apps_icon, "应用推荐", new BMenuItem.ClickEvent() {
					public void onClick() {
						showApps();
					}
				}),
				new BMenuItem(R.drawable.feedback_icon, "意见反馈", new BMenuItem.ClickEvent() {
					public void onClick() {
						ac.startActivity(new Intent(ac, SuggestionFeedbackSessionListActivity.class));
					}
				}),
				new BMenuItem(R.drawable.encrypt_apps_icon, locked ? "修改密码" : "软件加密", new BMenuItem.ClickEvent() {
					public void onClick() {
						showEncryptApps();
					}
				}),
				new BMenuItem(R.drawable.about_icon, "关于", new BMenuItem.ClickEvent() {
					public void onClick() {
						showAbout();
					}
				}),
				new BMenuItem(R.drawable.exit_icon, "退出", new BMenuItem.ClickEvent() {
					public void onClick() {
						ac.quitApp();
					}
				}) };
	}

	/**
	 * 全屏弹出窗，closeId按钮关闭它
	 */
	private PopupWindow newPopup(View contentView, int closeId) {
		// The popup is full screen and focusable. On older Android a PopupWindow without a
		// background ignores back and outside touches, so an empty BitmapDrawable is set.
		final PopupWindow pop = new PopupWindow(contentView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setAnimationStyle(R.style.PopupAnimation);
		contentView.findViewById(closeId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		return pop;
	}

	private void show(PopupWindow pop) {
		// The popup anchors to the activity's decor view, so the activity window must be attached
		// when this runs.
		pop.showAtLocation(ac.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * 检查版本更新，有新版本时询问是否下载
	 */
	public void appUpdateCheck(final boolean showResultToast) {
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				// The network call runs on the executor, never on the UI thread. A null info means
				// the request failed.
				final MUpdateInfo info = NetService.get().getMUpdateInfo(new HttpGet(), app.getVersion());
				handler.post(new Runnable() {
					public void run() {
						// Only a strictly higher version prompts. With showResultToast false, a
						// failure or an up-to-date result shows nothing.
						if (info != null && info.version > app.getVersion()) {
							showUpdateDialog(info);
						} else if (showResultToast) {
							app.showToastMsg(info == null ? "检查更新失败，请确认网络正常后重试" : "当前已是最新版本");
						}
					}
				});
			}
		});
	}

	private void showUpdateDialog(final MUpdateInfo info) {
		// The result can arrive after the activity started finishing, and then no dialog is shown.
		if (ac.isFinishing()) {
			return;
		}
		final AlertDialog dlg = new AlertDialog(ac, "发现新版本", null);
		dlg.setCustomizeView(R.layout.app_update);
		((TextView) dlg.findViewById(R.id.updateMsg)).setText(info.updateMsg);
		dlg.setPositiveButton("立即更新", new View.OnClickListener() {
			public void onClick(View v) {
				dlg.cancel();
				Intent intent = new Intent(ac, UpdateAppService.class);
				// The download address goes to the service under the "upgrade_url" key.
				intent.putExtra("upgrade_url", info.url);
				ac.startService(intent);
			}
		});
		dlg.setNegativeButton("以后再说", null);
		dlg.show();
	}

	/**
	 * 签到，每天一次
	 */
	public void checkIn() {
		if (!app.getSysSetting().check_in) {
			return;
		}
		// The key is the local calendar date, so the check-in is sent at most once per day once it
		// succeeds.
		final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The "" default never equals a date, so a first run always checks in.
		if (today.equals(app.getSharedPreferences().getString("lastCheckInDate", ""))) {
			return;
		}
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				if (NetService.get().addCheckIn(SysUtils.getIMEI(ac), Build.VERSION.SDK, Build.VERSION.RELEASE,
						Build.MODEL, app.getVersion(), app.getPkgId(), SysUtils.getNetworkOperator(ac),
						SysUtils.getNetworkOperatorName(ac))) {
					// The date is stored only after the server accepts the check-in, so a failed
					// attempt is retried on a later call the same day.
					app.putStringSetting("lastCheckInDate", today);
				}
			}
		});
	}

	private void showAbout() {
		View v = inflater.inflate(R.layout.aboutus_popup_window, null);
		final PopupWindow pop = newPopup(v, R.id.btnCloseCheckVersionUpdatePop);
		// If the package lookup fails, the text shows only the app name.
		String versionName = "";
		try {
			versionName = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		((TextView) v.findViewById(R.id.txtAboutUsMessage)).setText("书城阅读器 " + versionName);
		v.findViewById(R.id.btnCheckVersionUpdate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pop.dismiss();
				appUpdateCheck(true);
			}
		});
		show(pop);
	}

	/**
	 * 设置打开软件的密码，留空则取消密码
	 */
	private void showEncryptApps() {
		View v = inflater.inflate(R.layout.encrypt_apps_popup_window, null);
		final PopupWindow pop = newPopup(v, R.id.btnCloseEncryptAppsPop);
		final EditText edtPasswd = (EditText) v.findViewById(R.id.edtxtEncryptPasswd);
		v.findViewById(R.id.btnSubmitEncryptApps).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An empty password clears the lock. The in-memory setting changes together with
				// the stored one, so the next updatePopupWindow shows the right label.
				String passwd = edtPasswd.getText().toString();
				app.getSysSetting().appsEncryptPasswd = passwd;
				app.putStringSetting("appsEncryptPasswd", passwd);
				app.showToastMsg(passwd.length() > 0 ? "密码设置成功，下次打开时需输入密码" : "已取消打开密码");
				pop.dismiss();
			}
		});
		show(pop);
	}

	private void showApps() {
		View v = inflater.inflate(R.layout.apps, null);
		PopupWindow pop = newPopup(v, R.id.online_sort_back);
		final View loadingBar = v.findViewById(R.id.load_apps_bar);
		ListView list = (ListView) v.findViewById(R.id.apps_list_view);
		final AppsAdapter appsAdapter = new AppsAdapter(ac, app, null, NetService.get());
		list.setAdapter(appsAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AppsAdapter.ViewHolder holder = (AppsAdapter.ViewHolder) view.getTag();
				// 用浏览器下载应用，并记录下载
				ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(holder.downloadUrl)));
				// The download log is sent in the background, and its result is ignored.
				app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
					public void run() {
						NetService.get().addAppsDownloadLog(holder.id, SysUtils.getIMEI(ac));
					}
				});
			}
		});
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				final RecommendAppsList apps = NetService.get().getRecommendAppsList();
				handler.post(new Runnable() {
					public void run() {
						// The spinner is hidden whether or not the request succeeded.
						loadingBar.setVisibility(View.GONE);
						if (apps != null) {
							appsAdapter.updateData(apps.getRecommendAppsList());
						} else {
							app.showToastMsg("网络异常，获取推荐应用失败");
						}
					}
				});
			}
		});
		// The popup shows at once with an empty list, and the list fills when the request returns.
		show(pop);
	}

	private void showDownloadManager() {
		View v = inflater.inflate(R.layout.download_manager, null);
		PopupWindow pop = newPopup(v, R.id.duManagerCancel);
		ListView list = (ListView) v.findViewById(R.id.download_listView);
		// Only tasks with status 0 are listed, and reloads use the same filter.
		downloadTasks = MbookAppDAO.get().getBookDownloadedTaskByStatus(0);
		downloadAdapter = new DownloadManegerAdapter(ac, downloadTasks, app);
		list.setAdapter(downloadAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDownloadTaskMenu(((DownloadManegerAdapter.ViewHolder) view.getTag()).task);
			}
		});
		// 下载服务广播进度和任务列表的变化
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A "downProgress" broadcast updates one task in place. Any other registered
				// action reloads the list from the database.
				if ("downProgress".equals(intent.getAction())) {
					int taskId = intent.getIntExtra("taskId", 0);
					// An unknown or missing taskId (default 0) changes no task, but the adapter is
					// still notified.
					for (BookDownloadTask task : downloadTasks) {
						if (task.id == taskId) {
							task.progress = intent.getLongExtra("downloadedBytes", 0);
							task.file_size = intent.getLongExtra("totalBytes", 0);
						}
					}
					downloadAdapter.notifyDataSetChanged();
				} else {
					reloadDownloadTasks();
				}
			}
		};
		IntentFilter filter = new IntentFilter("downProgress");
		filter.addAction("updateDownloadManegerList");
		// The receiver and the show flag are set together here and cleared together in onDismiss.
		// The popup must therefore close through dismiss, or the receiver stays registered.
		app.registerReceiver(receiver, filter);
		app.setDownloadManegerIsShow(true);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				app.setDownloadManegerIsShow(false);
				app.unregisterReceiver(receiver);
			}
		});
		show(pop);
	}

	private void reloadDownloadTasks() {
		downloadTasks = MbookAppDAO.get().getBookDownloadedTaskByStatus(0);
		downloadAdapter.updateData(downloadTasks);
	}

	/**
	 * 下载任务的暂停、继续、删除
	 */
	private void showDownloadTaskMenu(final BookDownloadTask task) {
		final AlertDialog dlg = new AlertDialog(ac, task.title, null);
		dlg.setCustomizeView(R.layout.download_maneger_menu);
		View.OnClickListener onClick = new View.OnClickListener() {
			public void onClick(View v) {
				// Any other id does nothing here, but the dialog still closes and the list
				// reloads.
				switch (v.getId()) {
				case R.id.download_menu_suspend:
					app.getDownloadBookService().stopDownloadBook(task);
					break;
				case R.id.download_menu_start:
					app.getDownloadBookService().startDownloadBook(task);
					break;
				case R.id.download_menu_delete:
					app.getDownloadBookService().deleteDownloadBook(task);
					break;
				}
				dlg.cancel();
				// The list reloads after the service call, so it shows the task's new state or its
				// removal.
				reloadDownloadTasks();
			}
		};
		dlg.findViewById(R.id.download_menu_suspend).setOnClickListener(onClick);
		dlg.findViewById(R.id.download_menu_start).setOnClickListener(onClick);
		dlg.findViewById(R.id.download_menu_delete).setOnClickListener(onClick);
		dlg.setNegativeButton("取消", null);
		dlg.show();
	}
}
