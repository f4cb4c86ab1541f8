/*
 * Lists books with cover, name, author and a short intro. When the bookshelf setting enables cover
 * loading, getView first tries the cached cover_<number>.gif in the covers directory; if that
 * gives nothing and the book has a cover URL, it queues a CoverRun on the app's image task
 * executor and shows the default cover meanwhile. CoverRun downloads the file and messages
 * handler, which loads it and sets it only if the view's tag still holds that book number. The tag
 * set in getView and the number in the message tie a finished download to the right row.
 */
package cn.weldavo.android.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.BitmapUtil;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class OnlineNoticeInfoListAdapter extends BaseAdapter {

  MbookReaderApplication app;
  LayoutInflater inflater;

  List<MbookCmreadProtobuf.BookInfo> data;

  NetService netService;

  public OnlineNoticeInfoListAdapter(LayoutInflater inflater, MbookReaderApplication app, List<MbookCmreadProtobuf.BookInfo> data,
                                     NetService netService) {
    this.inflater = inflater;
    this.app = app;
    this.data = data;
    this.netService = netService;
  }

  public void updateData(List<MbookCmreadProtobuf.BookInfo> data) {
    this.data = data;
    this.notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(R.layout.online_preferential_info_list_item, null);
      holder.cover = (ImageView) convertView.findViewById(R.id.noticeInfoBookCover);
      holder.bookName = (TextView) convertView.findViewById(R.id.noticeInfoBookName);
      holder.bookAuthor = (TextView) convertView.findViewById(R.id.noticeInfoBookAuthor);
      holder.bookIntro = (TextView) convertView.findViewById(R.id.noticeInfoBookIntro);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    if (this.data != null) {
      MbookCmreadProtobuf.BookInfo bookInfo = this.data.get(position);
      holder.bookInfo = bookInfo;
      // Set before any load so the handler can tell whether this view still shows this book.
      holder.cover.setTag(bookInfo.getNo());
      holder.bookName.setText(bookInfo.getName());
      holder.bookAuthor.setText(bookInfo.getAuthor());
      String comment = bookInfo.getComment();
      if (comment != null) {
        // Removes every space, not just outer ones, so an intro of only spaces counts as empty and
        // gets the "no intro yet" text, as a null one does.
        comment = comment.replaceAll(" ", "");
        if (comment.length() <= 0) {
          comment = "暂无简介。";
        }
      } else {
        comment = "暂无简介。";
      }
      holder.bookIntro.setText(comment.trim());
      // Stays true when cover loading is off or the cover is not cached yet, so a recycled view
      // never keeps another book's cover.
      boolean useDefaultCover = true;
      if (app.getBookshelfSetting().bookCoverLoading) {
        String path = Paths.getCoversDirectoryPath() + "cover_" + bookInfo.getNo() + ".gif";
        if (!path.equals("")) {
          Bitmap bit = BitmapUtil.loadBitmapInFile(path, holder.cover);
          if (bit != null) {
            holder.cover.setImageBitmap(bit);
            useDefaultCover = false;
          } else if (bookInfo.getCoverPath() != null && bookInfo.getCoverPath().length() > 5) {
            app.getLoadingImgTaskExecutor().executeTask(new CoverRun(bookInfo, holder.cover));
          }
        }
      }
      if (useDefaultCover) {
        holder.cover.setImageResource(R.drawable.default_cover2);
      }

    }
    return convertView;
  }


  @Override
  public int getCount() {
    return (data != null) ? data.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  public final class ViewHolder {
    ImageView cover;
    TextView bookName;
    TextView bookAuthor;
    TextView bookIntro;
    public MbookCmreadProtobuf.BookInfo bookInfo;
  }

  /**
   * Created on the thread that constructs the adapter, so setImageBitmap runs there rather than on
   * the executor.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (msg.obj != null) {
            ImageView img = (ImageView) msg.obj;
            String path = Paths.getCoversDirectoryPath() + "cover_" + msg.arg1 + ".gif";
            Bitmap bit = BitmapUtil.loadBitmapInFile(path, img);
            // A view recycled for another row since (its tag holds that row's book number) keeps
            // its cover.
            if (bit != null && img.getTag().equals(msg.arg1)) {
              img.setImageBitmap(bit);
            }
          }
          break;
      }
    }
  };

  class CoverRun implements Runnable {
    MbookCmreadProtobuf.BookInfo book;
    ImageView img;

    public CoverRun(MbookCmreadProtobuf.BookInfo book, ImageView img) {
      this.book = book;
      this.img = img;
    }

    @Override
    public void run() {
      String imgName = "cover_" + book.getNo() + ".gif";
      File destination = Paths.getCoversDirectory();
      File coverFile = new File(destination, imgName);

      // The progress callback is empty; only completion matters, after which the message below is
      // sent.
      netService.downloadFileByUrl(new HttpGet(), book.getCoverPath(), coverFile, new NetService.OnProgressUpdateListener() {
        @Override
        public void onProgressUpdate(float percent) {
        }
      });

      // The ImageView may have been recycled for another row by the time this arrives; the
      // handler then leaves it alone.
      Message msg = new Message();
      msg.obj = img;
      msg.what = 1;
      msg.arg1 = book.getNo();
      handler.sendMessage(msg);
    }
  }

}
