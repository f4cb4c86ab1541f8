/*
 * Lets the reader find an online edition of the open book and pick one from a list. Each show()
 * runs init(), which wires the views and starts doMatchBook(), an automatic match built from the
 * cleaned book name, the author and up to three recent chapter titles; the search button starts a
 * keyword search instead. Both background tasks fill mMatchBookList and pass an integer code to
 * handleMessage. That method shows the progress dialog for 0, a toast for 1, 2, 4 and 5, or the
 * result list for 3. Tapping a row opens MatchedBookInfoDialog for that book with the reference
 * chapter.
 */
package cn.weldavo.android.view.dialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

public class RemoteBookMatchDialog extends AbsDialog {

	/**
	 * Matches a run of CJK ideographs; checkingBookName keeps the name only when it contains one.
	 */
	public static final Pattern matchChinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");

	private MbookReaderActivity mActivity;
	private List<Bookcase> mMatchBookList;
	private ListView mBookListView;
	private NetService mNetService;
	private ProgressDialog prgsDialog;
	private String mBookName;

	private EditText etxSearchKeyword;
	private TextView txtMatchInfo;
	/**
	 * Number of results asked of the server, also used as the starting capacity of mMatchBookList.
	 */
	private final int fetchResultCount = 10;
	private BookChapter mLastChapter;// 参考章节

	MbookReaderApplication app;

	public RemoteBookMatchDialog(MbookReaderActivity activity, List<BookChapter> chapterList) {
		super(activity);
		mActivity = activity;
		mNetService = NetService.get();
		app = mActivity.getMBookApplication();

		if (chapterList != null && chapterList.size() > 0) {
			// The last entry of the list is the reference chapter; with a null or empty list it
			// stays null and is passed on as null.
			mLastChapter = chapterList.get(chapterList.size() - 1);
		}
		mContentView = getLayoutInflater().inflate(R.layout.book_remote_matcher, null);
		initContentView(0.95f, 0.95f);
	}

	@Override
	public void show() {
		super.show();
		// init runs on every show, so each showing looks up the views again and starts a new
		// automatic match.
		init();
	}

	private void init() {
		etxSearchKeyword = (EditText) mContentView.findViewById(R.id.etxSearchKeyword);
		txtMatchInfo = (TextView) mContentView.findViewById(R.id.txtMatchInfo);

		checkingBookName();
		// Only a name that passed checkingBookName fills the keyword box; otherwise the box keeps
		// whatever the layout gives it.
		if (mBookName != null) etxSearchKeyword.setText(mBookName);

		mBookListView = (ListView) findViewById(R.id.matchedBookListView);
		mBookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index mMatchBookList directly, which lines up because the adapter is
				// built over that same list.
				new MatchedBookInfoDialog(mActivity, mLastChapter, mMatchBookList.get(position).bookNo).show();
			}
		});

		// 搜索按钮
		mContentView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String inputKeyWord = etxSearchKeyword.getText().toString();
				// An empty keyword gets a toast and starts no request.
				if (inputKeyWord.length() == 0) {
					mActivity.mApp.showToastMsg("请输入书名关键字");
				} else {
					ViewUtil.hideKeyboard(v);
					AsyncTask<Void, Void, Integer> ayncTask = new AsyncTask<Void, Void, Integer>() {
						// Held as a field so that onPostExecute can read what doInBackground
						// fetched.
						MbookCmreadProtobuf.CMReadBookMatchResultList resultList;

						@Override
						protected void onPreExecute() {
							handleMessage(0);
						}

						@Override
						protected Integer doInBackground(Void... params) {
							if (!mNetService.isNetworkAvailable()) {
								// Code 5 skips the request and leads to the network-off toast.
								return 5;
							}
							HttpGet method = new HttpGet();
							resultList = mNetService.searchBookByKeywords(method, inputKeyWord, fetchResultCount,
									app.getOnlineSetting().sourceFlag);
							if (resultList != null && resultList.getFoundResultCount() > 0) {
								return 3;// 搜索成功
							}
							// Code 4 covers both a null reply and a reply with no found results.
							return 4;
						}

						@Override
						protected void onPostExecute(Integer result) {
							// The shown list is refilled here, on the UI thread, and handleMessage(3)
							// sets the list view's adapter anew.
							if (result == 3) {
								if (mMatchBookList == null)
									mMatchBookList = new ArrayList<Bookcase>(fetchResultCount);
								else
									mMatchBookList.clear();

								for (int i = 0; i < resultList.getResultCount(); i++) {
									MbookCmreadProtobuf.CMReadBookMatchResult found = resultList.getResult(i);
									mMatchBookList.add(new Bookcase(found.getBookName(), found.getAuthor(), found.getBookNo(), found.getCmreadBookNo(), found.getSourceFlag()));
								}
							}
							handleMessage(result);
						}
					};
					ayncTask.execute(new Void[] { null, null, null });
				}
			}
		});

		// Created after the click listener is set but before doMatchBook, whose onPreExecute shows
		// it through handleMessage(0).
		prgsDialog = new ProgressDialog(getContext());
		prgsDialog.setMessage("正在深情呼唤服务器...");
		prgsDialog.setCancelable(false);
		doMatchBook();
	}

	private void doMatchBook() {
		AsyncTask<Void, Void, Integer> ayncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				handleMessage(0);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				if (!mNetService.isNetworkAvailable()) {
					return 5;
				}
				MbookCmreadProtobuf.CMReadBookMatchRequest.Builder req = MbookCmreadProtobuf.CMReadBookMatchRequest.newBuilder();
				if (mBookName != null) {
					req.setBookName(mBookName);
				}
				// An author equal to the string 佚名 is left out of the request, as is a null
				// author.
				if (mActivity.getBookCase().author != null && !mActivity.getBookCase().author.equals("佚名")) {
					req.setAuthor(mActivity.getBookCase().author);
				}
				List<BookChapter> chapterList = MbookAppDAO.get().getBookAllChapterList(mActivity.getBookCase().id);
				// Walks the chapters from the end, so the newest titles go first; with five
				// chapters the request gets the fifth, fourth and third, then stops at three.
				for (int i = chapterList.size() - 1; i >= 0; i--) {
					req.addChapterName(chapterList.get(i).title);
					if (req.getChapterNameCount() == 3) break;
				}
				// Matching needs a book name or at least two chapter titles; a book with no kept
				// name and a single chapter gets code 1 and no request is sent.
				if (req.hasBookName() || req.getChapterNameCount() > 1) {
					MbookCmreadProtobuf.CMReadBookMatchResultList resultList = mNetService.matchBook(req.build(), fetchResultCount, true, app.getOnlineSetting().sourceFlag);
					if (resultList != null && resultList.getFoundResultCount() > 0) {
						// Unlike the search task, this fills the list inside doInBackground rather
						// than in onPostExecute.
						if (mMatchBookList == null)
							mMatchBookList = new ArrayList<Bookcase>(fetchResultCount);
						else
							mMatchBookList.clear();

						for (int i = 0; i < resultList.getResultCount(); i++) {
							MbookCmreadProtobuf.CMReadBookMatchResult result = resultList.getResult(i);
							mMatchBookList.add(new Bookcase(result.getBookName(), result.getAuthor(), result.getBookNo(), result.getCmreadBookNo(), result.getSourceFlag()));
						}
						return 3;// 匹配成功
					} else return 2;
				}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				handleMessage(result);
			}
		};
		ayncTask.execute(new Void[] { null, null, null });
	}

	/**
	 * Codes: 0 starting, 1 nothing to match on, 2 no automatic match, 3 results ready, 4 no search
	 * match, 5 no network.
	 */
	public void handleMessage(int result) {
		switch (result) {
			case 0:
				prgsDialog.show();
				// Returns before the count label and dismiss, so the progress dialog stays up
				// until the task's final code arrives.
				return;
			case 1:
				mActivity.mApp.showToastMsg("匹配失败，请手动输入书名搜索");
				break;
			case 2:
				mActivity.mApp.showToastMsg("木有匹配结果，手动搜索试试吧");
				break;
			case 3:
				fillMatchResult();
				break;
			case 4:
				mActivity.mApp.showToastMsg("抱歉，木有匹配结果");
				break;
			case 5:
				mActivity.mApp.showToastMsg("网络已关闭，请开启网络再试");
				break;
		}

		// The count comes from mMatchBookList, so a failed request still shows the size of the
		// previous results, or 0 before any.
		txtMatchInfo.setText("匹配到" + (mMatchBookList == null ? 0 : mMatchBookList.size()) + "本书籍");
		prgsDialog.dismiss();
	}

	private void fillMatchResult() {
		// With no rows the adapter set earlier, if any, is kept.
		if (mMatchBookList.size() == 0) return;

		// Resource id 0 is passed because getView inflates its own row layout.
		mBookListView.setAdapter(new ArrayAdapter<Bookcase>(getContext(), 0, mMatchBookList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parentView) {
				BookChapterHolder holder;
				// Recycled rows reuse the holder stored in their tag, so findViewById runs only
				// for newly inflated rows.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.book_remote_matcher_item, null);
					holder = new BookChapterHolder();
					holder.txtBookName = (TextView) convertView.findViewById(R.id.txtBookName);
					holder.txtAuthor = (TextView) convertView.findViewById(R.id.txtAuthor);
					convertView.setTag(holder);
				} else {
					holder = (BookChapterHolder) convertView.getTag();
				}

				Bookcase bookInfo = getItem(position);
				String strSource = "";
				// A known source flag adds its label after the author; any other flag adds
				// nothing.
				if (bookInfo.sourceFlag == Bookcase.SOURCE_TYPE_CMREAD) {
					strSource = "  (来源:移动阅读基地)";
				} else if (bookInfo.sourceFlag == Bookcase.SOURCE_TYPE_ESURFING) {
					strSource = "  (来源:电信天翼书城)";
				} else if (bookInfo.sourceFlag == Bookcase.SOURCE_TYPE_UNICOM) {
					strSource = "  (来源:联通沃书城)";
				}
				holder.txtAuthor.setText(bookInfo.author + strSource);
				holder.txtBookName.setText(bookInfo.bookName);
				return convertView;
			}
		});
	}

	/**
	 * Caches the two text views of one row.
	 */
	private final class BookChapterHolder {
		TextView txtBookName;
		TextView txtAuthor;
	}

	/**
	 * Cuts the name at its first dot, so "三国.txt" becomes "三国" and is kept, while "novel.txt"
	 * becomes "novel", has no ideograph and leaves mBookName null.
	 */
	private void checkingBookName() {
		String bookName = mActivity.getBookCase().bookName;
		if (bookName.length() > 0) {
			int dotIndex = bookName.indexOf(".");
			if (dotIndex != -1) {
				bookName = bookName.substring(0, dotIndex);
			}
		}
		Matcher matcher = matchChinesePattern.matcher(bookName);
		if (matcher.find()) {
			mBookName = bookName;
		}
	}
}
