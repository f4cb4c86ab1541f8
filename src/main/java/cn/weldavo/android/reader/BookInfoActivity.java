/*
 * Shows the details of one book and lets the user browse its catalogue, share it, open its
 * comments, or start reading it. The book is either fetched by number on a background executor or
 * taken as a serialized object from the launching intent. The background runnables write the
 * shared fields bookInfo and bookCatalog, then post a code to bookInfoHandler, which does every
 * view update on the main thread. Code 1 reloads the cover, 2 fills the catalogue, 3 renders the
 * details, 4 opens the reader for a new bookcase row, and 5 reports failure and deletes that row.
 * The details scroll view and the catalogue layout are shown one at a time, and back or cancel
 * leaves the catalogue before finishing the activity.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.weldavo.android.adapters.BookCatalogAdapter;
import cn.weldavo.android.adapters.BookCatalogAdapter.ViewHolder;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.utils.BitmapUtil;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class BookInfoActivity  extends BaseActivity{

    Button backBookInfoBut;

    Button bookCatalogBut;

    Button bookInfoCancel;

    Button readerBut;


	
	TextView bookNameText = null;
	
	TextView bookAuthorText = null;
	
	TextView bookBewriteText = null;
	
	TextView bookSizeText = null;
	
	TextView bookTypeText = null;
	
	TextView latestChapter = null;
	
	TextView bookPriceText = null;
	
	public TextView bookStatusText = null;
	
	/**
	 * Set either by bookInfoRun on a worker thread or from the intent extra; the click listeners
	 * dereference it without a check, and only handler code 3 tests it for null.
	 */
	MbookCmreadProtobuf.BookInfo bookInfo = null;
	
	/**
	 * Written by the bookCatalogRun thread and read by handler code 2 and by the row click, which
	 * converts it into chapters when the book is not yet on the shelf.
	 */
	MbookCmreadProtobuf.CatalogList bookCatalog = null;
	
	ProgressBar bookInfoViewBar;
	
    ListView bookCatalogList;
    
    BookCatalogAdapter bookCatalogAdapter;
    
    ImageView info_book_cover;
    
	public View bookCatalogLayout;
	
	public ScrollView bookInfoScrollView;
	
	long progressBarMax = 0;

	private NetService netService = null;
	/**
	 * Shared by bookInfoRun and bookCatalogRun, while coverRun builds its own request.
	 */
	private HttpGet httpGet = null;
	/**
	 * Captured once when the activity object is constructed, so both reading paths check the
	 * storage state from that moment rather than the current one.
	 */
	String storageState = Environment.getExternalStorageState();
	
	String bewrite;
	boolean bookBewrite_outspread_state;

	View bookSharBar;
	Button bookCommetBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView installs the
		// content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.book_info);
        
        bookBewrite_outspread_state = false;
        
        netService = NetService.get();
        httpGet = new HttpGet();
        
        bookNameText = (TextView)findViewById(R.id.bookName);
        bookAuthorText = (TextView)findViewById(R.id.bookAuthor);
        bookBewriteText = (TextView)findViewById(R.id.bookBewrite);
        bookSizeText = (TextView)findViewById(R.id.bookSize);
        bookTypeText = (TextView)findViewById(R.id.bookType);
		bookStatusText = (TextView)findViewById(R.id.bookStatus);
        bookPriceText = (TextView)findViewById(R.id.bookPrice);
        latestChapter = (TextView)findViewById(R.id.latestChapter);
        bookInfoViewBar = (ProgressBar)findViewById(R.id.bookInfoViewBar);
        
        info_book_cover = (ImageView)findViewById(R.id.info_book_cover);
        bookInfoScrollView = (ScrollView)findViewById(R.id.bookInfoScroll);

        bookCatalogLayout = findViewById(R.id.bookCatalogLayout);

       	bookCatalogList = (ListView)findViewById(R.id.bookCatalogList);
       	bookCatalogBut = (Button)findViewById(R.id.bookCatalogBut);
        bookInfoCancel = (Button)findViewById(R.id.bookInfoCancel);

        bookCommetBtn = (Button)findViewById(R.id.bookInfoComment);
        readerBut = (Button)findViewById(R.id.readerBut);
        
		bookSharBar = findViewById(R.id.bookSharBar);
		View catalogHeader=LayoutInflater.from(this).inflate(R.layout.book_catalog_header, null);
		backBookInfoBut=(Button) catalogHeader.findViewById(R.id.back_bookInfo_but);
        bookCatalogAdapter = new BookCatalogAdapter(this,null);
		// The header must be attached before setAdapter on older Android releases; it occupies
		// list position 0, which is why chapter indexes are computed as position - 1.
		bookCatalogList.addHeaderView(catalogHeader);

        bookCatalogList.setAdapter(bookCatalogAdapter);

        // Kept hidden until handler code 3 has a non-null bookInfo to render.
        bookInfoScrollView.setVisibility(View.GONE);

		readerBut.setOnClickListener(new ReaderBook());
        bookCatalogList.setOnItemClickListener(new onItemClickListener());

        bookInfoCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if ( bookCatalogLayout.getVisibility() == View.VISIBLE ){
					bookInfoScrollView.setVisibility(View.VISIBLE);
					bookCatalogLayout.setVisibility(View.GONE);

				}
				else{
					BookInfoActivity.this.finish();
				}
			}
        });

        backBookInfoBut.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				bookInfoScrollView.setVisibility(View.VISIBLE);
				bookCatalogLayout.setVisibility(View.GONE);

			}
        });

        Intent in = getIntent();
      // Defaults to 0 when the extra is absent; a positive number triggers a network fetch,
      // otherwise a serialized BookInfo under "bookInfo" is expected.
      final  int bookNo = in.getIntExtra("bookNo", 0);
        bookInfoViewBar.setVisibility(View.VISIBLE);
        
        if ( bookNo > 0 ){
        	getMBookApplication().getLoadingDataTaskExecutor().executeTask(new bookInfoRun(bookNo));
        }else{
        	bookInfo = (BookInfo) in.getExtras().getSerializable("bookInfo");
        	Message msg = new Message();
        	msg.what = 3;
        	// The message is queued rather than handled inline, so rendering happens after
        	// onCreate returns, the same way as for the fetched path.
        	bookInfoHandler.sendMessage(msg);
        }
        bookCommetBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                    // Only a positive bookNo from the intent opens the comment screen; a book
                    // passed as a serialized extra gets no response here.
                    if(bookNo>0){
                	Intent intent = new Intent(BookInfoActivity.this,BookCommentStatisticActivity.class);
                	intent.putExtra("bookId", bookNo);
                	BookInfoActivity.this.startActivity(intent);
                }
            }
        });
        bookSharBar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	// Reads bookInfo directly; handler code 3 makes this bar visible only after
            	// bookInfo has been set.
            	String bookUrl = "http://wap.reader.example/wap/sid/SID_PLACEHOLDER/reading.info2.jsp?info_no=" + bookInfo.getNo();
            	final StringBuilder shareContent = new StringBuilder("");
                shareContent.append("我在麦壳阅读上看到的《").append(bookInfo.getName()).append("》 这本书还不错哦，").append(bookUrl);
        		Intent intent = new Intent();
        		intent.setClass(BookInfoActivity.this, ShareMenuActivity.class);
        		intent.putExtra("SHARE_TYPE", 1);
        		intent.putExtra("SHRAE_CONTENT", shareContent.toString());
        		startActivity(intent);
            }
        });
	}

    public boolean onKeyDown(int keyCode, KeyEvent event){  
        boolean flag = true;  
        // Returning true consumes the back key, so it closes the catalogue instead of the
        // activity; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && bookCatalogLayout.getVisibility() == View.VISIBLE ) {  
        	bookInfoScrollView.setVisibility(View.VISIBLE);
			bookCatalogLayout.setVisibility(View.GONE);

        } else {  
            flag = super.onKeyDown(keyCode, event);  
        }  
        return flag;  
    }
    
	/**
	 * An existing bookcase row for this book opens the reader at once, passing the row id as the
	 * intent action. Otherwise a new row is inserted and the chapter list is downloaded before the
	 * reader opens through handler code 4.
	 */
	class ReaderBook implements OnClickListener{
		@Override
		public void onClick(View v) {
			if ( !storageState.equals(Environment.MEDIA_MOUNTED) ){
				getMBookApplication().showToastMsg("SD卡不可用，无法阅读在线书籍。");
			}else{
				Bookcase bookcase = MbookAppDAO.get().getBookcaseByBookNo(bookInfo.getNo());
				if ( bookcase != null ){
					Intent in = new Intent();
					in.setClass(getApplicationContext(), MbookReaderActivity.class);
					in.setAction(String.valueOf(bookcase.id));
					startActivity(in);
				}
				else{
					bookInfoViewBar.setVisibility(View.VISIBLE);
					Bookcase newBookcase = null;
					try{
						newBookcase = new Bookcase();
						newBookcase.bookNo = bookInfo.getNo();
						newBookcase.bookName = bookInfo.getName();
						newBookcase.author = bookInfo.getAuthor();
						newBookcase.outBookNo = Integer.valueOf(bookInfo.getCmNo());
						newBookcase.filePath = "";
						newBookcase.sourceFlag = bookInfo.getSourceFlag();
						final int bookcaseId = MbookAppDAO.get().addBookcase(newBookcase);
						// Only a positive id is treated as a stored row; otherwise no download
						// starts.
						if ( bookcaseId > 0 ){
							getMBookApplication().getLoadingDataTaskExecutor().executeTask(new Runnable(){
								@Override
								public void run() {
									Message msg = new Message();
									List<BookChapter> chapterList = netService.getBookChapterList(Integer.valueOf(bookInfo.getNo()), 0L);
									// A null or empty chapter list posts code 5, and the handler
									// then deletes the row just added so that a retry starts from
									// no row.
									if ( chapterList != null && chapterList.size() > 0 ){
										MbookAppDAO.get().saveBookChapterList(bookcaseId, chapterList);
										msg.what = 4;
									}
									else{
										msg.what = 5;
									}
									// arg1 carries the bookcase id to the handler for both
									// outcomes.
									msg.arg1 = bookcaseId;
									bookInfoHandler.sendMessage(msg);
								}
							});
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	 
	}
	
	/**
	 * Built during field initialisation on the main thread, so it binds to the main looper and
	 * every branch below may touch views.
	 */
	public Handler bookInfoHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if ( msg.what == 1 ){
				// Sent by coverRun after a download; the default cover is shown when the file
				// cannot be loaded.
				String path = Paths.getCoversDirectoryPath() + "cover_" + bookInfo.getNo() + ".gif";
				Bitmap bit = BitmapUtil.loadBitmapInFile(path, info_book_cover);
				if ( bit != null ){
					info_book_cover.setImageBitmap(bit);
				}
				else{
					info_book_cover.setImageResource(R.drawable.default_cover2);
				}
			}
			else if ( msg.what == 2 ){
				bookInfoViewBar.setVisibility(View.GONE);
    			// After a failed fetch bookCatalog is null: the bar is still hidden, but the list
    			// keeps its previous rows.
    			if ( bookCatalog != null ){
    				bookCatalogAdapter.updateData(bookCatalog.getCatalogListList());
    			}
			}
			else if(msg.what == 3){
				if(bookInfo!=null){
					bookSharBar.setVisibility(View.VISIBLE);
					bookInfoScrollView.setVisibility(View.VISIBLE);
					bewrite = bookInfo.getComment();
					bookNameText.setText(bookInfo.getName());
					bookTypeText.setText("[类别] " + bookInfo.getType());
					bookAuthorText.setText("[作者] " + bookInfo.getAuthor());
					String words;
					int wordsCount = bookInfo.getLength();
					// Integer division truncates: 235000 words gives "23万字", while 9500 gives
					// "9500字".
					if(wordsCount >= 10000){
						words = wordsCount/10000 + "万字";
					} else {
						words = wordsCount + "字";
					}
					bookSizeText.setText("[字数] " + words);
					bookStatusText.setText("[状态] " + bookInfo.getStatus());
					// Keeps the first 16 characters of the update time; a shorter value throws
					// StringIndexOutOfBoundsException.
					latestChapter.setText("最近章节："+ bookInfo.getLatestChapter() +"  ( "+bookInfo.getUpdateTime().substring(0, 16)+" )");
					// The source flag selects a suffix for the description; any other flag adds
					// nothing.
					if(bookInfo.getSourceFlag() == Bookcase.SOURCE_TYPE_CMREAD){
						bewrite = bewrite + "【内容来自：移动阅读基地】";
					} else if(bookInfo.getSourceFlag() == Bookcase.SOURCE_TYPE_ESURFING) {
						bewrite = bewrite + "【内容来自：电信天翼书城】";
					} else if(bookInfo.getSourceFlag() == Bookcase.SOURCE_TYPE_UNICOM) {
						bewrite = bewrite + "【内容来自：联通沃书城】";
					}
					bookBewriteText.setText("【简介】"+bewrite);
					info_book_cover.setImageResource(R.drawable.default_cover2);
					// Rounds half-up to two decimals, e.g. 0.125 becomes 0.13. The result is
					// converted back to double, so 0.10 prints as "0.1".
					double charge = new BigDecimal(bookInfo.getCharge())
			          .setScale(2, BigDecimal.ROUND_HALF_UP)
			          .doubleValue();
					// Type 0 is free, 1 is priced per chapter, 2 per book; any other value leaves
					// the price text as the layout set it.
					if ( bookInfo.getChargeType() == 0 ){
						bookPriceText.setText("[价格] 免费");
					}
					else if ( bookInfo.getChargeType() == 1 ){
						bookPriceText.setText("[价格] " + charge + "元 /章");
					}
					else if ( bookInfo.getChargeType() == 2 ){
						bookPriceText.setText("[价格] " + charge + "元 /本");
					}
					// A cached cover file is tried first; a download is queued only when the cover
					// path is longer than 5 characters, and coverRun then posts code 1.
					if ( getMBookApplication().getBookshelfSetting().bookCoverLoading ){
						String path = Paths.getCoversDirectoryPath() + "cover_" + bookInfo.getNo() + ".gif";
						Bitmap bit = BitmapUtil.loadBitmapInFile(path, info_book_cover);
						if ( bit != null ){
							info_book_cover.setImageBitmap(bit);
						}
						else{
							if ( bookInfo.getCoverPath() != null && bookInfo.getCoverPath().length() > 5 ){
								getMBookApplication().getLoadingImgTaskExecutor().executeTask(new coverRun(bookInfo));
							}
						}
					}
					bookCatalogLayout.setVisibility(View.GONE);
					// The catalogue button gets its listener only here, so it does nothing until
					// the details have loaded. Each click starts a fresh thread that fetches the
					// catalogue again.
					bookCatalogBut.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								bookInfoScrollView.setVisibility(View.GONE);
								bookCatalogLayout.setVisibility(View.VISIBLE);

							bookInfoViewBar.setVisibility(View.VISIBLE);
			            	new Thread(new bookCatalogRun(Integer.valueOf(bookInfo.getNo())))
			            		.start();
						}
					});
				}
				// Runs even when bookInfo is null, so a failed fetch ends with the bar hidden and
				// the details still not shown.
				bookInfoViewBar.setVisibility(View.GONE);
			}
			else if (  msg.what == 4 ){
				bookInfoViewBar.setVisibility(View.GONE);
				// The shelf is refreshed because ReaderBook has just added a row.
				getMBookApplication().sendBookShelfRefreshMessage();
				Intent in = new Intent();
				in.setClass(getApplicationContext(), MbookReaderActivity.class);
				in.setAction(String.valueOf(msg.arg1));
				startActivity(in);
			}
			else if ( msg.what == 5 ){
				bookInfoViewBar.setVisibility(View.GONE);
				getMBookApplication().showToastMsg("数据装载失败，请重试！");
				// Deletes the row inserted by ReaderBook, whose id came in arg1.
				MbookAppDAO.get().delBookcase(msg.arg1);
			}

		}
	};
	
	class onItemClickListener implements OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if ( !storageState.equals(Environment.MEDIA_MOUNTED) ){
				getMBookApplication().showToastMsg("SD卡不可用，无法阅读在线书籍。");
			}else{
				bookInfoViewBar.setVisibility(View.VISIBLE);
				// Rows without a ViewHolder tag are ignored. For tagged rows, position - 1 removes
				// the header offset: tapping position 3 stores chapter index 2.
				ViewHolder holder = (ViewHolder)view.getTag();
				if ( holder != null ){
					Bookcase bookcase = MbookAppDAO.get().getBookcaseByBookNo(bookInfo.getNo());
					if ( bookcase != null ){
						// A book already on the shelf only has its reading position moved before
						// the reader opens.
						MbookAppDAO.get().updateBookcaseReadingChapterIndex(bookcase.id, position-1);
					}
					else{
						bookcase = new Bookcase();
						bookcase.bookNo = bookInfo.getNo();
						bookcase.bookName = bookInfo.getName();
						bookcase.author = bookInfo.getAuthor();
						bookcase.readingChapterIndex = position - 1;
						bookcase.outBookNo = Integer.valueOf(bookInfo.getCmNo());
						bookcase.filePath = "";
						bookcase.sourceFlag = bookInfo.getSourceFlag();
						int bookcaseId = MbookAppDAO.get().addBookcase(bookcase);
						bookcase.id = bookcaseId;
						// Saves the chapters from the catalogue already in memory, on the main
						// thread, so no second download is needed.
						MbookAppDAO.get().saveBookChapterList(bookcaseId, 
								netService.chapterPopToPojo(bookCatalog));
					}
					bookInfoViewBar.setVisibility(View.GONE);
					Intent in = new Intent();
					in.setClass(getApplicationContext(), MbookReaderActivity.class);
					in.setAction(String.valueOf(bookcase.id));
					startActivity(in);
				}
			}
		}
	}
	
	/**
	 * Assigns the shared field from the executor thread; a null result still posts code 3, which
	 * then only hides the progress bar.
	 */
	class bookInfoRun implements Runnable{
		int bookNo;
		public bookInfoRun(int bookNo){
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
	
	class bookCatalogRun implements Runnable{
		int bookNo;
		public bookCatalogRun(int bookNo){
			this.bookNo = bookNo;
		}
		@Override
		public void run() {
			bookCatalog = netService.getBookCatalog(httpGet, bookNo,0L);
			Message msg = new Message();
			msg.what = 2;
			bookInfoHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Writes to the same covers directory file name that handler code 1 and code 3 read, then
	 * posts code 1 whatever the download result.
	 */
	class coverRun implements Runnable{
		BookInfo book;
		public coverRun(BookInfo book){
			this.book = book;
		}
		@Override
		public void run() {
			File destination = Paths.getCoversDirectory();  
			File coverFile = new File(destination, "cover_" + book.getNo() + ".gif");
			netService.downloadFileByUrl(new HttpGet(),book.getCoverPath(), coverFile,null);
			bookInfoHandler.sendEmptyMessage(1);
		}
	}

}
