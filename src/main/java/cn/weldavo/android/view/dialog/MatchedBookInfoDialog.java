/*
 * Shows details of an online book matched to the local one and lets the user switch to reading it
 * online from a chosen chapter. show() opens the dialog and fetches the book info in the
 * background behind a progress dialog. It then fills the text fields and the tab switching, and
 * starts two more tasks: one loads the cover from a cached file or a download, the other loads the
 * catalog into a list. Every request takes its HttpGet from getHttpGet, which records it so that
 * cancel() can abort them all and set isCanceled, which the completion steps check.
 */
package cn.weldavo.android.view.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.epub.entity.EpubBook;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.BitmapUtil;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class MatchedBookInfoDialog extends AbsDialog {

    /**
     * Holds every HttpGet handed out by getHttpGet so that cancel can abort each one; the initial
     * capacity of 3 fits the at most three requests one show() makes (info, cover, catalog).
     */
    List<HttpGet> httpGetList = new ArrayList<HttpGet>(3);
    /**
     * Set by cancel; the info and catalog completion steps check it so they do not fill views
     * after the dialog has closed.
     */
    boolean isCanceled;
    private MbookReaderActivity mActivity;
    private BookChapter mLastChapter;

    public MatchedBookInfoDialog(MbookReaderActivity activity, BookChapter lastChapter, int bookNo) {
        super(activity);
        this.mActivity = activity;
        this.mLastChapter = lastChapter;
        this.mBookNo = bookNo;
        mContentView = getLayoutInflater().inflate(R.layout.matched_book_info, null);
        // The content view is inflated before initContentView, which installs it at 95% of both
        // display sides.
        initContentView(0.95f, 0.95f);
    }

    /**
     * The book number passed to both the book info and the catalog requests.
     */
    private int mBookNo;

    public void show() {
        // The dialog is shown first, so the progress dialog appears above it.
        super.show();
        AsyncTask<Void, Void, Void> ayncTask = new AsyncTask<Void, Void, Void>() {

            ProgressDialog prgsDialog;
            MbookCmreadProtobuf.BookInfo bookInfo;
            // Becomes true once the cover task's background step ends, even if the download
            // failed; chapter confirmation refuses to switch until then.
            boolean coverImageLoaded;

            @Override
            protected void onPreExecute() {
                // The progress dialog is not cancelable, so Back is handled only by the key
                // listener below.
                prgsDialog = ProgressDialog.show(getContext(), null, "正在加载书籍详细信息...", false, false);
                prgsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back closes the progress dialog and this whole dialog, which aborts the
                        // pending requests and sets isCanceled so that the completion step skips
                        // filling views.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.cancel();
                            MatchedBookInfoDialog.this.cancel();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                NetService netService = NetService.get();
                // Runs on a worker thread; the result is kept in a field that onPostExecute reads,
                // and null there counts as a failed load.
                bookInfo = netService.getBookInfo(getHttpGet(), mBookNo);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The progress dialog is closed in every case, before the cancel and failure
                // checks.
                prgsDialog.cancel();
                if (!isCanceled) {
                    // With no book info there is nothing to show, so a toast is raised and the
                    // dialog closes.
                    if (bookInfo == null) {
                        mActivity.mApp.showToastMsg("加载书籍信息失败，请稍候再试");
                        MatchedBookInfoDialog.this.cancel();
                        return;
                    }
                    ((TextView) mContentView.findViewById(R.id.txtBookName)).setText("《" + bookInfo.getName() + "》");
                    ((TextView) mContentView.findViewById(R.id.txtBookType)).setText("[类别]" + bookInfo.getType());
                    ((TextView) mContentView.findViewById(R.id.txtBookStatus)).setText("[状态]" + bookInfo.getStatus());
                    ((TextView) mContentView.findViewById(R.id.txtBookAuthor)).setText("[作者]" + bookInfo.getAuthor());
                    // Lengths of 10000 and above use integer division into units of ten thousand:
                    // 253000 gives "25万字", while 8500 gives "8500字".
                    String wordCount = bookInfo.getLength() >= 10000 ? (bookInfo.getLength() / 10000) + "万字" : (bookInfo.getLength()) + "字";
                    ((TextView) mContentView.findViewById(R.id.txtBookWordCount)).setText("[字数]" + wordCount);
                    ((TextView) mContentView.findViewById(R.id.txtBookComment)).setText(EpubBook.processChapterContent(bookInfo.getComment()));
                    // The local last-chapter line is filled only when the caller passed a chapter.
                    if (mLastChapter != null) {
                        ((TextView) mContentView.findViewById(R.id.txtLastChapterTitle)).setText("本地最后一章：" + mLastChapter.title);
                    }
                    final View btnCatalog = mContentView.findViewById(R.id.btnCatalog);
                    final View btnComment = mContentView.findViewById(R.id.btnComment);
                    final View lotCatalogContainer = mContentView.findViewById(R.id.lotCatalogContainer);
                    final View scvCommentPanel = mContentView.findViewById(R.id.scvCommentPanel);
                    // The two tabs swap between the comment panel and the catalog container; the
                    // isShown check skips the click when that tab's panel is already showing.
                    btnComment.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!scvCommentPanel.isShown()) {
                                scvCommentPanel.setVisibility(View.VISIBLE);
                                lotCatalogContainer.setVisibility(View.GONE);
                                btnComment.setBackgroundColor(Color.TRANSPARENT);
                                btnCatalog.setBackgroundResource(R.drawable.tab_unchecked_bg);
                            }
                        }
                    });
                    btnCatalog.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!lotCatalogContainer.isShown()) {
                                scvCommentPanel.setVisibility(View.GONE);
                                lotCatalogContainer.setVisibility(View.VISIBLE);
                                btnCatalog.setBackgroundColor(Color.TRANSPARENT);
                                btnComment.setBackgroundResource(R.drawable.tab_unchecked_bg);
                            }
                        }
                    });
                    if (!isCanceled) {

                        // The content is revealed only after all the info fields are filled.
                        mContentView.setVisibility(View.VISIBLE);

                        AsyncTask<Void, Void, Void> loadCoverAyncTask = new AsyncTask<Void, Void, Void>() {

                            Bitmap coverBitmap;

                            @Override
                            protected Void doInBackground(Void... params) {
                                // The cover cache file is named after the book number; for
                                // example, book 123 maps to the covers directory plus
                                // "cover_123.gif".
                                String coverFilePath = Paths.getCoversDirectoryPath() + "cover_" + bookInfo.getNo() + ".gif";
                                File coverFile = new File(coverFilePath);
                                boolean loadSuc = true;
                                // 封面文件不存在或为空时才下载
                                if (coverFile.length() == 0) {
                                    // The network is used only for a missing or empty file;
                                    // otherwise loadSuc stays true and the cached file is decoded.
                                    loadSuc = NetService.get().downloadFileByUrl(getHttpGet(), bookInfo.getCoverPath(), coverFile, null);
                                }
                                if (loadSuc) {
                                    ImageView imgView = (ImageView) mContentView.findViewById(R.id.imvBookCover);
                                    coverBitmap = BitmapUtil.loadBitmapInFile(coverFilePath, imgView);
                                }
                                coverImageLoaded = true;
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // The loading spinner is hidden whether or not decoding produced a
                                // bitmap; the image is replaced only when one exists.
                                mContentView.findViewById(R.id.prgLoadingCover).setVisibility(View.GONE);
                                if (coverBitmap != null) {
                                    ((ImageView) mContentView.findViewById(R.id.imvBookCover)).setImageBitmap(coverBitmap);
                                }
                            }

                        };
                        // doInBackground ignores its parameters, so the contents of this array
                        // have no effect.
                        loadCoverAyncTask.execute(new Void[]{null, null, null});

                        AsyncTask<Void, Void, Void> loadChapterAyncTask = new AsyncTask<Void, Void, Void>() {

                            MbookCmreadProtobuf.CatalogList bookCatalog;

                            @Override
                            protected Void doInBackground(Void... params) {
                                bookCatalog = NetService.get().getBookCatalog(getHttpGet(), mBookNo, 0L);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if (!isCanceled) {
                                    mContentView.findViewById(R.id.lotLoadingTip).setVisibility(View.GONE);
                                    // A null or empty catalog shows a toast and leaves the list
                                    // empty.
                                    if (bookCatalog == null || bookCatalog.getCatalogListCount() == 0) {
                                        mActivity.mApp.showToastMsg("该书籍目录为空");
                                    } else {
                                        ListView livChapterList = (ListView) mContentView.findViewById(R.id.livChapterList);
                                        // Resource id 0 is passed because getView below inflates
                                        // its own row layout.
                                        livChapterList.setAdapter(new ArrayAdapter<MbookCmreadProtobuf.Catalog>(mActivity, 0, bookCatalog.getCatalogListList()) {
                                            public View getView(int position, View convertView, ViewGroup parent) {
                                                TextView txtChapter;
                                                // A new row stores its TextView as the tag, so
                                                // recycled rows skip findViewById.
                                                if (convertView == null) {
                                                    convertView = mActivity.getLayoutInflater().inflate(R.layout.book_catalog_item, null);
                                                    txtChapter = (TextView) convertView.findViewById(R.id.catalog_item_text);
                                                    convertView.setTag(txtChapter);
                                                } else {
                                                    txtChapter = (TextView) convertView.getTag();
                                                }
                                                txtChapter.setText(getItem(position).getTitle());
                                                return convertView;
                                            }
                                        });
                                        livChapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                                MbookCmreadProtobuf.Catalog catalog = (MbookCmreadProtobuf.Catalog) parent.getAdapter().getItem(position);
                                                // Each chapter tap opens a new confirmation dialog
                                                // for that chapter.
                                                final AlertDialog alertDialog = new AlertDialog(mActivity, "继续阅读", "是否从本章：“" + catalog.getTitle() + "”开始切换到在线阅读？");
                                                alertDialog.setPositiveButton("确认", new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        // The switch is refused until the cover task's
                                                        // background step has finished.
                                                        if (!coverImageLoaded) {
                                                            mActivity.mApp.showToastMsg("书籍封面未加载成功");
                                                        } else {
                                                            // Rewrites the activity's current bookcase entry to
                                                            // point at the online book: the tapped list position
                                                            // becomes the reading chapter, reading starts at
                                                            // offset 0, and the local file path and cover name
                                                            // are cleared.
                                                            mActivity.getBookCase().bookNo = bookInfo.getNo();
                                                            mActivity.getBookCase().outBookNo = Integer.parseInt(bookInfo.getCmNo());
                                                            mActivity.getBookCase().sourceFlag = bookInfo.getSourceFlag();
                                                            mActivity.getBookCase().author = bookInfo.getAuthor();
                                                            mActivity.getBookCase().bookName = bookInfo.getName();
                                                            mActivity.getBookCase().filePath = "";
                                                            mActivity.getBookCase().coverImageName = "";
                                                            mActivity.getBookCase().readingBeginPosition = 0L;
                                                            mActivity.getBookCase().readingChapterIndex = position;
                                                            mActivity.getBookCase().readState = Bookcase.READ_STATE_NOW;

                                                            // The entry is saved as online first, then its
                                                            // chapter list is stored under the same bookcase id,
                                                            // and both dialogs close before the activity
                                                            // switches books; a failure in matchBookToRead only
                                                            // shows a toast.
                                                            MbookAppDAO.get().turnBookAsOnlineBook(mActivity.getBookCase());
                                                            MbookAppDAO.get().saveBookChapterList(mActivity.getBookCase().id, NetService.get().chapterPopToPojo(bookCatalog));
                                                            alertDialog.cancel();
                                                            MatchedBookInfoDialog.this.cancel();
                                                            try {
                                                                mActivity.matchBookToRead();
                                                            } catch (Exception e) {
                                                                mActivity.mApp.showToastMsg("切换失败");
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                                // A null listener makes the cancel button simply
                                                // close the confirmation dialog.
                                                alertDialog.setNegativeButton("取消", null);
                                                alertDialog.show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        loadChapterAyncTask.execute(new Void[]{null, null, null});
                    }
                }
            }
        };
        ayncTask.execute(new Void[]{null, null, null});
    }

    /**
     * Each call creates and records a new request, so cancel can abort every request issued so
     * far.
     */
    private HttpGet getHttpGet() {
        HttpGet httpGet = new HttpGet();
        httpGetList.add(httpGet);
        return httpGet;
    }

    @Override
    public void cancel() {
        // Every recorded request is aborted before the flag is set and the dialog closes.
        for (HttpGet httpGet : httpGetList) {
            httpGet.abort();
        }
        isCanceled = true;
        super.cancel();
    }
}
