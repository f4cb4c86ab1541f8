/*
 * Lets the user browse folders on external storage, scan or search them for book files, tick files
 * and add them to the bookshelf, and keep a list of favorite folders. Listings come from
 * LocalFileSearch: getData with type 1 lists one folder, getData with type 2 scans, and getSearch
 * handles keyword searches. Scans, searches and the add-to-shelf save run on background threads
 * that store results in listData and post numbered messages to handler, which updates the adapter
 * and dismisses the progress dialog on the UI thread. The fields path, type, listData,
 * scanListData, searchListState and isSearchResult are state shared by the click listeners, the
 * Back key and the handler, and each of them reads and changes it.
 */
package cn.weldavo.android.reader;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.weldavo.android.adapters.FavoriteFolderAdapter;
import cn.weldavo.android.adapters.LocalFileAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.utils.LocalFileSearch;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.slidingdrawer.Panel;

import java.io.File;
import java.util.List;

public class LocalSearchActivity extends BaseActivity implements View.OnClickListener{
	private ProgressDialog mypDialog;
	private TextView pathTextView = null;
	private ListView localFilesList;
	private ListView favoriteList;
	private Button localSearchButton = null;
	private Button localWiFiBut = null;
	private Button localBookBackBut = null;
	private CheckBox selectCheckBox = null;
	private LayoutInflater inflater;
	/**
	 * 1 means the current folder is listed and the up-folder header may show, 2 means a scan or
	 * search result list is shown with the header hidden.
	 */
	private int type = 1;
	/**
	 * Folder currently shown, starting at the external storage root; backSuperior trims it at the
	 * last slash and item clicks replace it.
	 */
	public String path =  Environment.getExternalStorageDirectory().toString();
	private List<File> listData;
	private EditText localKey;
	private View mSearchHeader;
	private View mSearchHeaderItem;
	private boolean sdcardState = true;
	/**
	 * True while a plain folder listing is shown; set false once scan or search results arrive, so
	 * Back then leaves the result list instead of going up a folder.
	 */
	boolean searchListState = true;
	/**
	 * True when the latest results came from a keyword search; a scan click reuses the cached scan
	 * list only while this is false.
	 */
	boolean isSearchResult = false;
	public LocalFileAdapter localFileAdapter;
	LocalFileCountListener localFileCountListener = new LocalFileCountListener();

	ImageView shield_img;
	PopupWindow menuPopupWindow;
	
	NetService netService;
	Panel favoritePanel;
	Animation shield_img_out;
	Button addFavoriteBut;
	Button delFavoriteBut;
	FavoriteFolderAdapter favoriteadapter;
	private MbookReaderApplication mApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.local_search);
		mApp = getMBookApplication();
		inflater = LayoutInflater.from(this);
		netService = NetService.get();
		this.localFilesList = (ListView)this.findViewById(R.id.localFleListView);
		this.favoriteList = (ListView)this.findViewById(R.id.favorite_folder_list);
		this.localSearchButton = (Button)this.findViewById(R.id.localSearchBut);
		this.localWiFiBut = (Button)this.findViewById(R.id.localWiFiBut);
		this.localBookBackBut = (Button)this.findViewById(R.id.localBookBackBut);
		this.localBookBackBut.setOnClickListener(this);
		this.localWiFiBut.setOnClickListener(this);
		this.selectCheckBox = (CheckBox)this.findViewById(R.id.view_che);
		this.localKey = (EditText)this.findViewById(R.id.localKeyEditTextView);
		this.listData =  LocalFileSearch.getData(path, type, localFileCountListener);
		shield_img = (ImageView)this.findViewById(R.id.shield_img);
		// Setting even a null listener makes an Android view clickable, so the shield image takes
		// the taps aimed at the list behind it while it is visible.
		shield_img.setOnClickListener(null);
		this.localSearchButton.setOnClickListener(new searchOnClickListener());
		this.localFileAdapter = new LocalFileAdapter(getApplicationContext(), listData, type,MbookAppDAO.get());
		// The header row shows the current path and goes up one folder when clicked; older Android
		// versions require addHeaderView to run before setAdapter.
		mSearchHeader = inflater.inflate(R.layout.local_search_rest_header, null);
		mSearchHeaderItem  = mSearchHeader.findViewById(R.id.local_search_heander_item);
		pathTextView = (TextView)mSearchHeaderItem.findViewById(R.id.PathTextView);
		pathTextView.setText(path);
		pathTextView.setOnClickListener(null);
		
		mSearchHeader.setOnClickListener(new searchHeaderOnClickListener());
		localFilesList.addHeaderView(mSearchHeader);
		localFilesList.setAdapter(this.localFileAdapter);
		localFilesList.setOnItemClickListener(new localFileOnItemClickListener());
		// The favorites list shares the item-click logic, with isFavorite selecting the branch
		// that opens the stored folder.
		favoriteList.setOnItemClickListener(new localFileOnItemClickListener(true));
		setSearchHeaderVisibility(type);
		mypDialog = new ProgressDialog(this);
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back on the progress dialog returns true, so it never cancels the dialog; it only asks a
		// running scan or search to stop, and the finished thread's message then dismisses the
		// dialog.
		mypDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(scanThread!=null && scanThread.isAlive()){
						LocalFileSearch.shutDownThread();
					}
					return true;
				}
				return false;
			}
		});
		this.findViewById(R.id.local_search_menu_selected).setOnClickListener(this);
		this.findViewById(R.id.local_search_menu_add).setOnClickListener(this);
		this.findViewById(R.id.local_search_menu_scan).setOnClickListener(this);
		this.favoritePanel = (Panel)this.findViewById(R.id.favoritePanel);
		this.favoriteadapter = new FavoriteFolderAdapter(this,MbookAppDAO.get().getFavoriteFolder(),getMBookApplication(),netService);
		this.favoriteList.setAdapter(favoriteadapter);
		this.favoritePanel.setOnPanelListener(new FavoritePanelListener());
		shield_img_out = AnimationUtils.loadAnimation(this,R.anim.popup_out);
		
		View popupView = inflater.inflate(R.layout.local_file_long_click_menu, null, true);
		
		// The popup fills the screen and takes focus; a background drawable is needed for a
		// PopupWindow to close on outside touches and Back.
		menuPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, true);
		menuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        menuPopupWindow.setAnimationStyle(R.style.PopupAnimation);
		this.localFilesList.setOnItemLongClickListener(new FileListItemLongClickListener());
		this.favoriteList.setOnItemLongClickListener(new FavoriteListItemLongClickListener());
		addFavoriteBut = (Button)popupView.findViewById(R.id.add_favorite);
		delFavoriteBut = (Button)popupView.findViewById(R.id.del_favorite);
	};
	class FavoriteListItemLongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Only the remove button is shown, bound to the favorite's stored path; the same two
			// buttons are reused by every long press, each press replacing their listeners.
			FavoriteFolderAdapter.ViewHolder holder = (FavoriteFolderAdapter.ViewHolder)view.getTag();
			if(holder!=null){
				String favorite_path = holder.favorite.path;
				addFavoriteBut.setVisibility(View.GONE);
				delFavoriteBut.setVisibility(View.VISIBLE);
				delFavoriteBut.setOnClickListener(new delFavorite(favorite_path));
			}
			menuPopupWindow.showAtLocation((View) LocalSearchActivity.this.findViewById(R.id.local_search_layout), Gravity.CENTER, 17, 17);
			menuPopupWindow.update();
			return false;
		}
		
	}
	class FileListItemLongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			LocalFileAdapter.ViewHolder holder = (LocalFileAdapter.ViewHolder)view.getTag();
			
			if(holder!=null){
				String favorite_path = holder.filePath;
				File favoriteFile = new File(favorite_path);
				// Only folders get the popup: a folder already saved as a favorite offers removal,
				// any other offers adding under its own name.
				if(favoriteFile.isDirectory()){
					if(MbookAppDAO.get().checkingFavoriteFolder(favorite_path)){
						addFavoriteBut.setVisibility(View.GONE);
						delFavoriteBut.setVisibility(View.VISIBLE);
						delFavoriteBut.setOnClickListener(new delFavorite(favorite_path));
					}else{
						addFavoriteBut.setVisibility(View.VISIBLE);
						delFavoriteBut.setVisibility(View.GONE);
						addFavoriteBut.setOnClickListener(new addFavorite(favoriteFile.getName(), favorite_path));
					}
					menuPopupWindow.showAtLocation((View) LocalSearchActivity.this.findViewById(R.id.local_search_layout), Gravity.CENTER, 17, 17);
					menuPopupWindow.update();
				}
			}
				
			return false;
		}
		
	}
	/**
	 * Writes the favorite, then redraws the file list from the unchanged listData and reloads the
	 * favorites list from the DAO.
	 */
	class addFavorite implements View.OnClickListener{
		String name;
		String path;
		public addFavorite(String _name,String _path){
			this.name = _name;
			this.path = _path;
		}
		@Override
		public void onClick(View v) {
			MbookAppDAO.get().addFavoriteFolder(path, name);
			localFileAdapter.updateAdapter(listData);
			favoriteadapter.update(MbookAppDAO.get().getFavoriteFolder());
			menuPopupWindow.dismiss();
		}
	}
	class delFavorite implements View.OnClickListener{
		String path;
		public delFavorite(String path){
			this.path = path;
		}
		@Override
		public void onClick(View v) {
			MbookAppDAO.get().delFavoriteFolder(path);
			localFileAdapter.updateAdapter(listData);
			favoriteadapter.update(MbookAppDAO.get().getFavoriteFolder());
			menuPopupWindow.dismiss();
		}
	}
	/**
	 * Returns to folder-listing mode one level up, e.g. "/mnt/sdcard/books" becomes "/mnt/sdcard";
	 * for "/mnt" lastIndexOf("/") is 0, so the path stays and only the header visibility is
	 * recomputed.
	 */
	public void backSuperior(){
		searchListState = true;
		type = 1;
		if(!path.equals("") && path.lastIndexOf("/")>0){
			path = path.substring(0, path.lastIndexOf("/"));
			pathTextView.setText(path);
			listData = LocalFileSearch.getData(path, type, localFileCountListener);
			if(listData!=null){
				localFileAdapter.setmData(listData,type);
				localFilesList.setSelectionFromTop(0, 0);
			}
		}
		setSearchHeaderVisibility(type);
	}
	/**
	 * 扫描时更新进度条的监听器
	 */
	class LocalFileCountListener implements LocalFileSearch.FileCountListener{
		@Override
		public void updateCount(List<File> fileList) {
			if(fileList!=null){
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = fileList.size();
				listData = fileList;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created on the main thread, so every message is handled on the UI thread: 1 ends a scan, 2
	 * ends the add-to-shelf save, 3 reports scan progress, 4 ends a search.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==1){
				
				// Results are skipped when the scan was stopped from the dialog, leaving whatever
				// progress entries were already appended.
				if(listData!=null && !LocalFileSearch.isShutDown() ){
					localFileAdapter.setmData(listData,2);
					localFilesList.setSelectionFromTop(0, 0);
					setSearchHeaderVisibility(2);
				}
				if(listData.size()<=0){
					setSearchHeaderVisibility(1);
					mApp.showToastMsg("没有扫描到电子书!");
				}
				// A non-null scanListData here means cached results were reused rather than
				// rescanned; clearing it makes the next scan click run a fresh scan.
				if(scanListData != null){
					mApp.showToastMsg("再次点击扫描，可重新扫描");
					scanListData = null;
				}
				isSearchResult = false;
				searchListState = false;
				type = 2;
				mypDialog.dismiss();
			}else if(msg.what==2){
				mypDialog.dismiss();
                getMBookApplication().sendBookShelfRefreshMessage();
				if(mApp.getBookshelfSetting().styleMode==3)
					mApp.showToastMsg("所选书籍成功添加到未读!");
				finish();
			}else if(msg.what == 3){
				//扫描时更新进度条
				mypDialog.setMessage("正在扫描，已经扫描到"+msg.arg1+"本");
				localFileAdapter.addmData(listData.get(msg.arg1-1));
				localFilesList.setSelectionFromTop(localFilesList.getCount()-1, 0);
				
			}
			else if(msg.what==4){
				if(listData!=null){
					localFileAdapter.setmData(listData,2);
					localFilesList.setSelectionFromTop(0, 0);
					setSearchHeaderVisibility(2);
				}
				if(listData.size()<=0){
					setSearchHeaderVisibility(1);
					mApp.showToastMsg("没有搜索到电子书!");
				}
				isSearchResult = true;
				searchListState = false;
				type = 2;
				mypDialog.dismiss();
			}
			
		}
	};
	/**
	 * The parameter shadows the field; the header also hides at "/mnt", "/" and the empty path,
	 * where going up is not offered.
	 */
	public void setSearchHeaderVisibility(int type){
		if(type == 2){
			mSearchHeaderItem.setVisibility(View.GONE);
		}else if(path.equals("/mnt") || path.equals("/") || path.equals("")){
			mSearchHeaderItem.setVisibility(View.GONE);
		}else{
			mSearchHeaderItem.setVisibility(View.VISIBLE);
		}
	}	
	/**
	 * Last scan or search thread started; the progress dialog's Back handler checks whether it is
	 * still alive.
	 */
	Thread scanThread = null; 
	/**
	 * Holds an earlier scan result list while a search result or folder listing replaces it, so
	 * Back or the next scan click can bring it back.
	 */
	private List<File> scanListData; 
	@Override
	public void onClick(View v) {	
		switch(v.getId()){
		case R.id.local_search_menu_add:
			// Saving runs off the UI thread; message 2 then refreshes the shelf and finishes the
			// activity.
			if(localFileAdapter.changelist.size()>0){
				mypDialog.setMessage("正在载入到书架...");
				mypDialog.show();
				new Thread(){
					public void run(){
						localFileAdapter.saveAdapterChange();//保存更改
						
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				}.start();
			}else{
				mApp.showToastMsg("尚未勾选任何文件!");
			}
			break;
		case R.id.local_search_menu_scan:
			setSearchHeaderVisibility(2);
			LocalFileSearch.startThread();
			// Cached scan results are shown again without rescanning unless they came from a
			// search.
			if(scanListData!=null && scanListData.size()>0 && !isSearchResult){
				listData = scanListData;
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}else{
				// The adapter is emptied first because each progress message appends one file to
				// it.
				localFileAdapter.clearData();
				mypDialog.setMessage("正在扫描电子书......");
				mypDialog.show();
				scanThread =  new Thread(){
					public void run(){
						listData = LocalFileSearch.getData(path, 2, localFileCountListener) ;
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				};
				scanThread.start();
			}
			break;
		case R.id.local_search_menu_selected:
			Button localSearchItem = (Button) v;
			// The label toggle compares the exact text, leading space included; when
			// allSelected(true) returns zero or less, the label is left unchanged.
			if(localSearchItem.getText().equals(" 全选")){
				if(localFileAdapter.allSelected(true)<=0){
					mApp.showToastMsg("未找到相关资源!");
				}else
					localSearchItem.setText(" 不选");
			}else{
				localSearchItem.setText(" 全选");
				localFileAdapter.allSelected(false);
			}
				
			break;
		case R.id.localBookBackBut:
			finish();
			break;
		case R.id.localWiFiBut:
			Intent in = new Intent();
			// The server screen receives the WiFi book directory as its chrootDir extra.
			in.putExtra("chrootDir", Paths.getWifiBookDirectoryPath());
			in.setClass(getApplicationContext(), ServerControlActivity.class);
			startActivity(in);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back is handled in priority order: close the favorites panel, then leave a scan or
		// search result list, then go up one folder. Only at a top folder (such as /mnt) that
		// backSuperior cannot leave, or for other keys, does the default handling run.
		if(keyCode == KeyEvent.KEYCODE_BACK && this.favoritePanel.isOpen()){
			favoritePanel.setOpen(false, true);
		}else if(keyCode == KeyEvent.KEYCODE_BACK && !searchListState){
			// With no cached scan, the current results are cached and the folder is listed again;
			// otherwise, e.g. after scan then search, the cached scan list is restored first and a
			// second Back relists the folder.
			if(scanListData == null){
				type = 1;
				scanListData = listData;
				pathTextView.setText(path);
				listData = LocalFileSearch.getData(path, type, localFileCountListener);
				if(listData!=null){
					localFileAdapter.setmData(listData,type);
					localFilesList.setSelectionFromTop(0, 0);
				}
				setSearchHeaderVisibility(type);
				searchListState = true;
				
				
			}else{
				listData = scanListData;
				localFileAdapter.setmData(listData,type);
				localFilesList.setSelectionFromTop(0, 0);
				scanListData = null;
			}
			isSearchResult = false;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK && path.lastIndexOf("/")>0){
			backSuperior();
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	class searchHeaderOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			backSuperior();
		}
		
	}
	/**
	 * An empty key does nothing. In folder mode the tree under path is searched and any cached
	 * scan dropped; in result mode the shown list is filtered, the unfiltered list being cached
	 * once so Back can restore it.
	 */
	class searchOnClickListener implements View.OnClickListener{
		String searchKey = "";
		
		@Override
		public void onClick(View v) {
			searchKey = localKey.getText().toString();
			if(!searchKey.equals("")){
				mypDialog.setMessage("正在搜索“"+searchKey+"”相关的书籍......");
				mypDialog.show();
				LocalFileSearch.startThread();
				scanThread = new Thread(){
					public void run(){
						if(type==1){
							scanListData = null;
							listData = LocalFileSearch.getSearch(path, searchKey);//执行第一次扫描
							Message msg = new Message();
							msg.what = 4;
							handler.sendMessage(msg);
						}
						else {
							if(scanListData == null)
								scanListData = listData;
							listData = LocalFileSearch.getSearch(listData,searchKey);//执行后续扫描
							Message msg = new Message();
							msg.what = 4;
							handler.sendMessage(msg);
						}
					}
				};
				scanThread.start();
			}
		}
	}
	/**
	 * Every click resets type to 1, and folder keeps the previous path so a file click can restore
	 * it.
	 */
	class localFileOnItemClickListener implements AdapterView.OnItemClickListener{
		boolean isFavorite = false;
		public localFileOnItemClickListener(){};
		public localFileOnItemClickListener(boolean isFavorite){
			this.isFavorite = isFavorite;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LocalFileAdapter.ViewHolder localHolder = null;
			String folder = path;
			type = 1;
			// A favorites row opens its stored folder. A folder row opens its own path, a file
			// row is ticked and path stays the folder shown. With neither, path keeps its current
			// value and is listed again.
			if(isFavorite){
				favoritePanel.setOpen(false, true);
				path = ((FavoriteFolderAdapter.ViewHolder)view.getTag()).favorite.path;
			}else if(view!=null && view.getTag()!=null){
				localHolder = (LocalFileAdapter.ViewHolder)view.getTag();
				path = localHolder.filePath;
			}
			
			pathTextView.setText(path);
			File sfile = new File(path);
			if(sfile.isDirectory()){
				listData = LocalFileSearch.getData(path,type,localFileCountListener);//执行第一次扫描
				if(listData!=null){
					localFileAdapter.setmData(listData,type);
					localFilesList.setSelectionFromTop(0, 0);
				}
				setSearchHeaderVisibility(type);
			}else if(localHolder!=null){
				path = folder;
				pathTextView.setText(path);
				localHolder.viewChe.setChecked(!localHolder.viewChe.isChecked());
				// position counts the header view added to localFilesList, so position-1 is the
				// item's index in the adapter.
				localFileAdapter.updateCheckBoxesStatus(localHolder.file,position-1,localHolder.viewChe.isChecked());
			}
		}	
	}
	/**
	 * Reloads the current path with the current type into the adapter.
	 */
	public void updateAdapter(){
		localFileAdapter.updateAdapter(LocalFileSearch.getData(path, type, localFileCountListener));
	}
	/**
	 * The shield image is shown while the favorites panel is open and fades out with the popup_out
	 * animation when it closes.
	 */
	class FavoritePanelListener implements Panel.OnPanelListener{
		@Override
		public void onPanelClosed(Panel panel) {
			shield_img.startAnimation(shield_img_out);
			shield_img.setVisibility(View.GONE);
		}
		@Override
		public void onPanelOpened(Panel panel) {
			shield_img.setVisibility(View.VISIBLE);
		}
	};
}
