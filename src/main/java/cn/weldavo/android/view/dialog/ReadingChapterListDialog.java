/*
 * Drives a reader dialog with three tabs: the chapter list, the saved bookmarks and the book's
 * details, plus a shared empty-state panel. Chapters and bookmarks are read from MbookAppDAO when
 * the dialog is built. The details are fetched on a task executor and handed back through
 * bookInfoHandler. Picking a chapter or a bookmark calls the activity's adjustReadingProgress and
 * closes the dialog. When asked to, show() also fetches chapters newer than the last stored one,
 * saves them and appends them to the list.
 */
package cn.weldavo.android.view.dialog;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.weldavo.android.adapters.BookCatalogAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookmark;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.BitmapUtil;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class ReadingChapterListDialog extends AbsDialog {
	
	private MbookReaderActivity mActivity;
	private int mBookId;
	private boolean needLoadRemoteChapter;
	private String mBookDirectoryPath;
	
	private List<BookChapter> mChapterList;
	private ListView mChapterListView;
	private TextView mChapterTextMenu;
	private LinearLayout haveNothing;
	private ImageView haveNothingImg;
	private TextView haveNothingTxt1;
	private TextView haveNothingTxt2;
	private TextView haveNothingTxt3;
	
	private List<Bookmark> mBookmarkList;
	private ListView mBookmarkListView;
	private TextView mBookmarkTextMenu;
	private TextView mBookinfoTextMenu;
	boolean bookBewrite_outspread_state;

	/**
	 * The activity's reading position is computed before the chapter view is built, because
	 * refreshChapterListView and isNowReadingPosition read readingBeginPosition and
	 * readingChapterIndex to scroll to and mark the current chapter. The tab listeners set up here
	 * use views from the other init methods, but only when clicked, after the constructor has
	 * returned.
	 */
	public ReadingChapterListDialog(MbookReaderActivity activity, int bookId, boolean needLoadRemoteChapter) {
		super(activity);
		mBookId = bookId;
		mActivity = activity;
		
		mContentView = getLayoutInflater().inflate(R.layout.reading_book_chapter, null);
		initContentView(0.95f, 0.95f);
		
		mBookDirectoryPath = Paths.getCacheDirectorySubFolderPath(mBookId);
		mActivity.getReadingBoard().calculateReadingPosition();

		initBookinfoView();
		initChapterView();
		initBookmarkView();
		
		initHaveNothing();
		
		this.needLoadRemoteChapter = needLoadRemoteChapter;
	}
	
	@Override
	public void show(){
		super.show();
		mChapterTextMenu.performClick();
		if(needLoadRemoteChapter){
			loadRemoteChapter();
		}
	}
	
	/**
	 * The underlined link in the empty-state panel repeats the details tab's load: it shows the
	 * loading bar and fetches details when the book has a positive bookNo, and otherwise shows the
	 * empty panel again.
	 */
	private void initHaveNothing(){
		haveNothing = (LinearLayout) findViewById(R.id.haveNothing);
		haveNothingImg = (ImageView) findViewById(R.id.haveNothingImg);
		haveNothingTxt1 = (TextView) findViewById(R.id.haveNothingTxt1);
		haveNothingTxt2 = (TextView) findViewById(R.id.haveNothingTxt2);
		haveNothingTxt3 = (TextView) findViewById(R.id.haveNothingTxt3);
		haveNothingTxt3.setText(Html.fromHtml("<u>再试试看</u>"));
		haveNothingTxt3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(haveNothing.isShown())
					haveNothing.setVisibility(View.GONE);
				int bookNo = mActivity.getBookCase().bookNo;
				if(bookNo>0){
					bookInfoViewBar.setVisibility(View.VISIBLE);
					mActivity.getMBookApplication().getLoadingDataTaskExecutor().executeTask(new bookInfoRun(bookNo));
				}else{
					if(bookInfoViewBar.isShown())
						bookInfoViewBar.setVisibility(View.GONE);
					showHaveNothingImg(2);
				}
			}
		});
	}
	
	/**
	 * Type 1 is the empty-bookmarks state, used by the bookmark tab. Any other value shows the
	 * missing-details image with its second text and the link, which can reload.
	 */
	private void showHaveNothingImg(int type){
		if(type==1){
			haveNothingImg.setImageResource(R.drawable.not_have_mark);
			haveNothingTxt1.setVisibility(View.VISIBLE);
			haveNothingTxt2.setVisibility(View.GONE);
			haveNothingTxt3.setVisibility(View.GONE);
		}else{
			haveNothingImg.setImageResource(R.drawable.not_have_info);
			haveNothingTxt1.setVisibility(View.GONE);
			haveNothingTxt2.setVisibility(View.VISIBLE);
			haveNothingTxt3.setVisibility(View.VISIBLE);
		}
		haveNothing.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The details tab does not show the scroll view itself. It shows bookInfoViewBar as a loading
	 * bar, and the message-3 handler shows the scroll view only if the fetch returns details.
	 */
	private void initBookinfoView(){
		mBookinfoTextMenu = (TextView) findViewById(R.id.bookinfoTextMenu);
		mBookinfoScroll_Reading = (ScrollView) findViewById(R.id.bookInfoScroll_reading);
		bookBewrite_outspread_state=false;
		netService = NetService.get();
		httpGet = new HttpGet();
		bookNameText = (TextView) findViewById(R.id.bookName_reading);
		bookAuthorText = (TextView) findViewById(R.id.bookAuthor_reading);
		bookBewriteText = (TextView) findViewById(R.id.bookBewrite_reading);
		bookSizeText = (TextView) findViewById(R.id.bookSize_reading);
		bookTypeText = (TextView) findViewById(R.id.bookType_reading);
		bookStatusText = (TextView) findViewById(R.id.bookStatus_reading);
		latestChapter = (TextView) findViewById(R.id.latestChapter_reading);
		bookInfoViewBar = (LinearLayout) findViewById(R.id.bookInfoViewBar_reading);
		info_book_cover = (ImageView) findViewById(R.id.info_book_cover_reading);
		mBookinfoTextMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!mBookinfoScroll_Reading.isShown()){
					if(haveNothing.isShown())
						haveNothing.setVisibility(View.GONE);
					mBookmarkListView.setVisibility(View.GONE);
					mBookmarkTextMenu.setTextColor(0xFFFFFFFF);
					mBookmarkTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);
					mChapterListView.setVisibility(View.GONE);
					mChapterTextMenu.setTextColor(0xFFFFFFFF);
					mChapterTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);
					
					// The open tab uses grey text and no background, and the others go back to
					// white text on the tab background. The chapter and bookmark tabs follow the
					// same rule.
					mBookinfoTextMenu.setTextColor(0xff606060);
					mBookinfoTextMenu.setBackgroundResource(0);
					int bookNo = mActivity.getBookCase().bookNo;
					if(bookNo>0){
						bookInfoViewBar.setVisibility(View.VISIBLE);
						mActivity.getMBookApplication().getLoadingDataTaskExecutor().executeTask(new bookInfoRun(bookNo));
					}else{
						if(bookInfoViewBar.isShown())
							bookInfoViewBar.setVisibility(View.GONE);
						showHaveNothingImg(2);
					}
				}
			}
		});
	}
	
	/**
	 * Opening the chapter tab hides the loading bar, so a details fetch that finishes later is
	 * dropped by the handler's isShown check.
	 */
	private void initChapterView(){
		mChapterListView = (ListView) findViewById(R.id.chapterListView);
		mChapterTextMenu = (TextView) findViewById(R.id.chapterTextMenu);
		mChapterTextMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mChapterListView.isShown()){
					if(bookInfoViewBar.isShown())
						bookInfoViewBar.setVisibility(View.GONE);
					if(haveNothing.isShown())
						haveNothing.setVisibility(View.GONE);
					mBookmarkListView.setVisibility(View.GONE);
					mBookmarkTextMenu.setTextColor(0xFFFFFFFF);
					mBookmarkTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);
					
					mBookinfoScroll_Reading.setVisibility(View.GONE);
					mBookinfoTextMenu.setTextColor(0xFFFFFFFF);
					mBookinfoTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);
					
					mChapterListView.setVisibility(View.VISIBLE);
					mChapterTextMenu.setTextColor(0xff606060);
					mChapterTextMenu.setBackgroundResource(0);
				}
			}
		});
		mChapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For a chapter, the list position is passed as the chapter index, so list order
				// must match chapter index order.
				mActivity.adjustReadingProgress(mChapterList.get(position).beginPosition, position);
				cancel();
			}
		});
		
		// mChapterList is the list given to the adapter, and loadRemoteChapter appends to it in
		// place.
		mChapterList=MbookAppDAO.get().getBookAllChapterList(mActivity.getBookCase().id);
		
		refreshChapterListView();
	}
	
	/**
	 * A new adapter is set on every call, so this method is also how the list is refreshed after
	 * chapters are appended.
	 */
	private void refreshChapterListView() {
		mChapterListView.setAdapter(new ArrayAdapter<BookChapter>(getContext(), 0, mChapterList){
			
			public View getView(int position, View convertView, ViewGroup parentView) {
				BookChapterHolder holder;
				if (convertView == null){
					convertView = getLayoutInflater().inflate(R.layout.reading_book_chapter_item, null);
					holder = new BookChapterHolder();
					holder.chapterTitleTxtView = (TextView) convertView.findViewById(R.id.tvChapterTitle);
					holder.readingMarkImgView = (ImageView) convertView.findViewById(R.id.ivReadingMark);
					holder.dotMarkImgView = (ImageView) convertView.findViewById(R.id.imvDotMark);
					convertView.setTag(holder);
				} else {
					holder = (BookChapterHolder) convertView.getTag();
				}
				
				BookChapter chapter = getItem(position);
				holder.chapterTitleTxtView.setText(chapter.title);
				holder.readingMarkImgView.setVisibility(isNowReadingPosition(position) ? View.VISIBLE : View.GONE);
				
				if(chapter.isOnlineChapter()){
					// A downloaded online chapter is a file in the book's cache folder, named from
					// its position through StringUtil.intToLessthanLength. A file under 100 bytes,
					// or a missing one with length 0, counts as not downloaded and gets the plain
					// dot. Local chapters always get the filled dot.
					File chapterFile = new File(mBookDirectoryPath + StringUtil.intToLessthanLength(position, 3));
					holder.dotMarkImgView.setImageResource(
						chapterFile.length() < 100 ? 
							R.drawable.reading_chapter_list_dot_mark :
							R.drawable.reading_chapter_list_dot_mark_selected);
				}else{
					holder.dotMarkImgView.setImageResource(R.drawable.reading_chapter_list_dot_mark_selected);
				}

				return convertView;
			}
			
			class BookChapterHolder {
				TextView chapterTitleTxtView;
				ImageView readingMarkImgView;
				ImageView dotMarkImgView;
			}
		});
		
		// For .txt books the scan goes backwards to the last chapter whose beginPosition is at or
		// before the reading position. For example, with starts 0, 500 and 1200 and a reading
		// position of 800, it picks index 1. Other books use readingChapterIndex, or 0 if that
		// index is outside the list.
		int position=0;
		if(StringUtil.endsWithIgnoreCase(mActivity.getBookCase().filePath, ".txt")){
			for(int i=mChapterList.size()-1;i>-1;i--){
				if(mChapterList.get(i).beginPosition<=mActivity.getBookCase().readingBeginPosition){
					position=i;
					break;
				}
			}
		}else{
			for(int i=0;i<mChapterList.size();i++){
				if(mActivity.getBookCase().readingChapterIndex==i){
					position=i;
					break;
				}
			}
		}
		
		// Selecting two rows above the chapter puts it third from the top. For example, position 5
		// selects row 3. Positions 0 to 2 leave the list at the top.
		if(position>2)
			mChapterListView.setSelection(position-2);
	}
	
	/**
	 * No chapter is marked when readingChapterIndex is past the end of the list. For .txt books a
	 * row is marked directly when the reading position equals its start or lies strictly inside
	 * its range. For example, with starts 0, 500 and 1200 and a position of 800, row 1 is marked.
	 * Row 0 falls back to comparing readingChapterIndex with 0.
	 */
	private boolean isNowReadingPosition(int pos) {
		boolean proved = true;
		if(mChapterList.size() <= mActivity.getBookCase().readingChapterIndex){
			proved = false;
		}else if(StringUtil.endsWithIgnoreCase(mActivity.getBookCase().filePath, ".txt")){
			// reading position outside this chapter's range: fall back to the chapter index
			if(mActivity.getBookCase().readingBeginPosition != mChapterList.get(pos).beginPosition &&
					(mActivity.getBookCase().readingBeginPosition <= mChapterList.get(pos).beginPosition
					|| (pos + 1 < mChapterList.size()
							&& mActivity.getBookCase().readingBeginPosition >= mChapterList.get(pos + 1).beginPosition))){
				proved = mActivity.getBookCase().readingChapterIndex == pos;
			}
		}else{
			proved = mActivity.getBookCase().readingChapterIndex == pos;
		}
		return proved;
	}
	
	private void loadRemoteChapter() {
		AsyncTask<Void, Void, List<BookChapter>> ayncTask = new AsyncTask<Void, Void, List<BookChapter>>(){
			ProgressDialog loadingDialog;
			
			@Override
			protected void onPreExecute() {
				// The progress dialog can be cancelled with back. Cancelling it does not stop the
				// task.
				loadingDialog = ProgressDialog.show(mActivity, null, "正在读取章节列表...", false, true);
		    }
			
			@Override
			protected List<BookChapter> doInBackground(Void... params) {
				// The chapterId of the last stored chapter tells the service where to resume, so
				// only newer chapters come back. An empty list sends 0.
				long lastCmreadChapterId = 0l;
				if(mChapterList.size() > 0)
					lastCmreadChapterId = mChapterList.get(mChapterList.size() - 1).chapterId;
				
				List<BookChapter> additionalChapterList = NetService.get().getBookChapterList(mActivity.getBookCase().bookNo, lastCmreadChapterId);
				if(additionalChapterList != null && additionalChapterList.size() > 0){
					// The new chapters are persisted here; onPostExecute, back on the UI thread,
					// hands them to the reader activity and appends them to the list this dialog
					// shows.
					MbookAppDAO.get().saveBookChapterList(mActivity.getBookCase().id,
							additionalChapterList);
				}
				
				return additionalChapterList;
			}
			
			@Override
		    protected void onPostExecute(List<BookChapter> additionalChapterList) {
				// A null or empty result still refreshes the list and closes the progress dialog.
				if(additionalChapterList != null && additionalChapterList.size() > 0){
					mActivity.mergeAdditionalChapter(additionalChapterList);
					
					for(BookChapter bookChapter : additionalChapterList){
						mChapterList.add(bookChapter);
					}
				}
				refreshChapterListView();
				
				loadingDialog.cancel();
		    }
		};
		// The three null parameters are not read by doInBackground.
		ayncTask.execute(new Void[]{null, null, null});
	}

	/**
	 * Bookmarks are loaded only once, on the first build, and the list is kept for later use.
	 */
	private void initBookmarkView(){
		if(mBookmarkList==null)
			mBookmarkList=MbookAppDAO.get().getBookmarkList(mActivity.getBookCase().id);
		
		mBookmarkListView = (ListView) findViewById(R.id.bookmarkListView);
		mBookmarkTextMenu = (TextView) findViewById(R.id.bookmarkTextMenu);
		
		mBookmarkTextMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mBookmarkListView.isShown()){
					if(bookInfoViewBar.isShown())
						bookInfoViewBar.setVisibility(View.GONE);
					mChapterListView.setVisibility(View.GONE);
					mChapterTextMenu.setTextColor(0xFFFFFFFF);
					mChapterTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);
					mBookinfoScroll_Reading.setVisibility(View.GONE);
					mBookinfoTextMenu.setTextColor(0xFFFFFFFF);
					mBookinfoTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);
					// With no bookmarks, the empty panel with the bookmark image is shown instead
					// of the list.
					if(mBookmarkList.size()==0)
						showHaveNothingImg(1);
					else{
						if(haveNothing.isShown())
							haveNothing.setVisibility(View.GONE);
						mBookmarkListView.setVisibility(View.VISIBLE);					
					}	
					mBookmarkTextMenu.setTextColor(0xff606060);
					mBookmarkTextMenu.setBackgroundResource(0);
				}
			}
		});
		
		// The adapter and the click and long-click listeners are only attached when bookmarks
		// existed when the dialog was built.
		if(mBookmarkList.size()!=0){
			mBookmarkListView.setAdapter(new ArrayAdapter<Bookmark>(getContext(), 0, mBookmarkList){
				
				public View getView(int position, View convertView, ViewGroup parentView) {
					BookmarkHolder holder;
					if (convertView == null){
						convertView = getLayoutInflater().inflate(R.layout.reading_bookmark_item, null);
						holder = new BookmarkHolder();
						holder.titleTxtView = (TextView) convertView.findViewById(R.id.bookmarkTitle);
						holder.percentageTxtView = (TextView) convertView.findViewById(R.id.bookmarkPercentage);
						holder.timeStampTxtView = (TextView) convertView.findViewById(R.id.bookmarkTimestamp);
						convertView.setTag(holder);
					} else {
						holder = (BookmarkHolder) convertView.getTag();
					}
					
					Bookmark bookmark = getItem(position);
					holder.titleTxtView.setText(bookmark.summary);
					holder.percentageTxtView.setText(bookmark.percentage + "%");
					holder.timeStampTxtView.setText(MiscUtil.formatDateTime(bookmark.createTime));
					return convertView;
				}
				
				class BookmarkHolder {
					TextView titleTxtView;
					TextView percentageTxtView;
					TextView timeStampTxtView;
				}
			});
			
			mBookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
					// The bookmark is fetched before the confirmation opens, so deletion removes
					// that exact object from the database and from the adapter's own list.
					// invalidateViews then redraws the remaining rows.
					final Bookmark bookmark = mBookmarkList.get(position);
					final AlertDialog alertDialog=new AlertDialog(mActivity, "删除书签", "是否确认删除书签：" + bookmark.summary);
					alertDialog.setPositiveButton("确认删除", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MbookAppDAO.get().deleteBookmark(bookmark);
							mBookmarkList.remove(bookmark);
							mBookmarkListView.invalidateViews();
							alertDialog.cancel();
						}
					});
					alertDialog.setNegativeButton("取消返回", null);
					alertDialog.show();
					return true;
				}
			});
			
			mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Unlike a chapter row, a bookmark carries its own chapterIndex alongside its
					// start position.
					mActivity.adjustReadingProgress(mBookmarkList.get(position).beginPosition, mBookmarkList.get(position).chapterIndex);
					cancel();
				}
			});
		}
	}
	
	BookCatalogAdapter bookCatalogAdapter;
	LinearLayout bookInfoViewBar;
	ImageView info_book_cover;
	TextView bookNameText = null;
	TextView bookAuthorText = null;
	TextView bookBewriteText = null;
	TextView bookSizeText = null;
	TextView bookTypeText = null;
	TextView latestChapter = null;
	TextView bookStatusText = null;
	/**
	 * bookInfo is written by bookInfoRun on an executor thread and read by the handler after
	 * message 3. A null value means the fetch returned nothing.
	 */
	MbookCmreadProtobuf.BookInfo bookInfo = null;
	private NetService netService = null;
	private HttpGet httpGet = null;
	private ScrollView mBookinfoScroll_Reading;
	String bewrite;

	class bookInfoRun implements Runnable{
		int bookNo;
		public bookInfoRun(int bookNo) {
			this.bookNo = bookNo;
		}
		
		@Override
		public void run() {
			bookInfo = netService.getBookInfo(httpGet, bookNo);
			Message msg = new Message();
			msg.what = 3;
			bookInfoHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Downloads the cover to cover_<no>.gif in the covers directory, then posts message 1 with the
	 * book so the handler loads it from that path.
	 */
	class coverRun implements Runnable {
		MbookCmreadProtobuf.BookInfo book;

		public coverRun(MbookCmreadProtobuf.BookInfo book) {
			this.book = book;
		}

		/**
		 * The handler still receives message 1 after the download call returns, and it falls back
		 * to the default cover if no readable file was saved.
		 */
		public void run() {
			File destination = Paths.getCoversDirectory();
			File coverFile = new File(destination, "cover_" + book.getNo() + ".gif");
			netService.downloadFileByUrl(new HttpGet(), book.getCoverPath(), coverFile, null);
			bookInfoHandler.obtainMessage(1, book).sendToTarget();
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the dialog. Both
	 * message kinds therefore update views on that thread.
	 */
	public Handler bookInfoHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// Rebuilds the same cover path that coverRun wrote to, from the book's number in
				// msg.obj.
				String path = Paths.getCoversDirectoryPath() + "cover_" + ((MbookCmreadProtobuf.BookInfo) msg.obj).getNo() + ".gif";
				Bitmap bit = BitmapUtil.loadBitmapInFile(path, info_book_cover);
				if (bit != null) {
					info_book_cover.setImageBitmap(bit);
				} else {
					info_book_cover.setImageResource(R.drawable.default_cover2);
				}
			} else if (msg.what == 3) {
				// Results count only while the loading bar is still shown. If the chapter or
				// bookmark tab was opened first, the fetched details are dropped.
				if(bookInfoViewBar.isShown()){
					if (bookInfo != null) {
						mBookinfoScroll_Reading.setVisibility(View.VISIBLE);
						bewrite = bookInfo.getComment();
						bookNameText.setText(bookInfo.getName());
						bookTypeText.setText("[类别] " + bookInfo.getType());
						bookAuthorText.setText("[作者] " + bookInfo.getAuthor());
						int wordsCount = bookInfo.getLength();
						String words;
						// Counts of ten thousand or more are shown in units of 10,000, rounded
						// down. For example, 123456 becomes 12 followed by the unit, and 9999 is
						// shown as is.
						if (wordsCount >= 10000) {
							words = wordsCount / 10000 + "万字";
						} else {
							words = wordsCount + "字";
						}
						
						bookSizeText.setText("[字数] " + words);
						bookStatusText.setText("[状态] " + bookInfo.getStatus());

						bookBewriteText.setText("【简介】" + bewrite);

						// The default cover is set first, so it remains if loading is off or the
						// cached file cannot be read.
						info_book_cover.setImageResource(R.drawable.default_cover2);
						
						double priceDouble = new BigDecimal(bookInfo.getCharge())
								.setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						
						if(mActivity.getMBookApplication().getBookshelfSetting().bookCoverLoading){
							String path = Paths.getCoversDirectoryPath() + "cover_" + bookInfo.getNo() + ".gif";
							Bitmap bit = BitmapUtil.loadBitmapInFile(path, info_book_cover);
							if (bit != null) {
								info_book_cover.setImageBitmap(bit);
							} else if (bookInfo.getCoverPath() != null && bookInfo.getCoverPath().length() > 5) {
								mActivity.getMBookApplication().getLoadingImgTaskExecutor().executeTask(new coverRun(bookInfo));
							}
						}
						
					}else{
						showHaveNothingImg(2);
					}
					// Hiding the bar on both outcomes ends loading, so a later message 3 is
					// ignored until a tab click or the link shows the bar again.
					bookInfoViewBar.setVisibility(View.GONE);
				}
			}
		};
	};

}
