/*
 * Lists files and folders with a checkbox on each file row, so the user can pick which files go
 * into the bookcase stored through MbookAppDAO. setmData or updateAdapter load a list, seed
 * checkBoxesStatus from whether each path is already stored, and for type 1 fetch per-row folder
 * and book counts from LocalFileSearch. Checkbox changes land in changelist as pending
 * file-to-state entries, and saveAdapterChange applies them to the DAO and empties the map.
 * checkBoxesStatus is indexed in step with mData, so every change to the list must keep the two
 * the same length.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.LocalFileSearch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LocalFileAdapter extends BaseAdapter {
  List<File> mData;
  int type;
  LayoutInflater inflater;
  Context context;

  MbookAppDAO mAppDao;
  /**
   * Checked state per row, at the same index as mData; starts true for paths already in the
   * bookcase.
   */
  public List<Boolean> checkBoxesStatus;

  /**
   * Per-row counts from LocalFileSearch, filled only when type is 1 and read by getView for folder
   * rows.
   */
  public int[] howManyDirectorys;
  public int[] howManyBooks;

  public LocalFileAdapter(Context context, List<File> data, int type, MbookAppDAO mAppDao) {
    this.mData = data;
    inflater = LayoutInflater.from(context);
    this.type = type;
    this.context = context;
    this.mAppDao = mAppDao;
    this.changelist = new HashMap<File, Boolean>();
    setmData(data, type);
  }

  public void updateAdapter(List<File> data) {
    this.mData = data;
    // Pending changes are dropped here, so a refresh before saveAdapterChange loses unsaved ticks.
    this.checkBoxesStatus = new ArrayList<Boolean>(getCount());
    this.changelist = new HashMap<File, Boolean>();
    for (int i = 0; i < this.mData.size(); i++) {
      Bookcase storedBook = mAppDao.getBookcaseByPath(mData.get(i).getPath());
      if (storedBook != null) {
        this.checkBoxesStatus.add(true);
      }else{
        this.checkBoxesStatus.add(false);
      }
    }
    // The directory counts follow the new list, as in setmData.
    if (type == 1) {
      LocalFileSearch.howManySubfile(data);
      this.howManyDirectorys = LocalFileSearch.getHowManyDirectorys();
      this.howManyBooks = LocalFileSearch.getHowManyBooks();
    }
    this.notifyDataSetChanged();
  }

  /**
   * Sets every row, folders included, in checkBoxesStatus but queues only files in changelist, and
   * returns how many files were queued; 3 folders and 5 files give 5.
   */
  public int allSelected(boolean value) {
    int num = 0;
    this.checkBoxesStatus = new ArrayList<Boolean>(getCount());
    for (int i = 0; i < this.mData.size(); i++) {
      if (!mData.get(i).isDirectory()) {
        this.changelist.put(mData.get(i), value);
        num++;
      }
      this.checkBoxesStatus.add(value);
    }
    this.notifyDataSetChanged();
    return num;
  }

  /**
   * Applies pending ticks: a checked file not yet stored is added as a bookcase entry named after
   * the file, and an unchecked one is deleted by path. Only newly added books are counted, and
   * that count is added to the storedBookAmount setting.
   */
  public void saveAdapterChange() {
    Set<File> keys = this.changelist.keySet();
    int num = 0;
    for (File k : keys) {
      boolean isChecked = this.changelist.get(k);
      String bookName;
      if (isChecked) {
        bookName = k.getName();
        // Strips the extension only when a dot appears after the first character: "novel.v2.txt"
        // becomes "novel.v2", while ".notes" is kept whole.
        if (bookName.indexOf(".") > 0) {
          bookName = bookName.substring(0, bookName.lastIndexOf("."));
        }
        if (!mAppDao.bookcaseExists(k.getPath())) {
          int sourceFlag = Bookcase.SOURCE_TYPE_LOCAL;
          // Names containing the MBK suffix anywhere, in any case, get source flag 4 instead of
          // the local flag.
          if (k.getName().toLowerCase().indexOf(Bookcase.MBK_FORMAT_SUFFIX) > -1) {
            sourceFlag = 4;
          }
          mAppDao.addBookcase(new Bookcase(k.getPath(), 0, bookName, Bookcase.DEFAULT_AUTHOR, sourceFlag));
          ++num;
        }
      } else {
        mAppDao.delBookcaseByFilePath(k.getPath());
      }
    }
    if (num > 0) {
      ((MbookReaderApplication) context.getApplicationContext()).appendIntSetting("storedBookAmount", num);
    }
    this.changelist = new HashMap<File, Boolean>();
  }

  public void setmData(List<File> data, int type) {
    this.mData = data;
    this.type = type;
    this.checkBoxesStatus = new ArrayList<Boolean>(getCount());

    for (int i = 0; i < this.mData.size(); i++) {
      Bookcase storedBook = mAppDao.getBookcaseByPath(mData.get(i).getPath());
      if (storedBook != null) {
        this.checkBoxesStatus.add(true);
      }else{
        this.checkBoxesStatus.add(false);
      }
    }

    if (type == 1) {
      LocalFileSearch.howManySubfile(data);
      this.howManyDirectorys = LocalFileSearch.getHowManyDirectorys();
      this.howManyBooks = LocalFileSearch.getHowManyBooks();
    }
    notifyDataSetChanged();
  }

  /**
   * Replaces both lists without notifying the view; addmData refills them and notifies on each
   * call.
   */
  public void clearData() {
    this.mData = new LinkedList<File>();
    this.checkBoxesStatus = new ArrayList<Boolean>();
  }

  /**
   * Appends false so checkBoxesStatus stays the same length as mData; mData must be a mutable
   * list, as clearData provides.
   */
  public void addmData(File data) {
    this.mData.add(data);
    this.checkBoxesStatus.add(false);
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mData == null ? 0 : mData.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder = null;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(R.layout.local_search_rest_list_items, null);
      holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
      holder.viewChe = (CheckBox) convertView.findViewById(R.id.view_che);
      holder.itemTitle = (TextView) convertView.findViewById(R.id.title);
      holder.itemInfo = (TextView) convertView.findViewById(R.id.info);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.fileName = mData.get(position).getName();
    holder.filePath = mData.get(position).getPath();
    holder.fileSize = mData.get(position).length();

    String fileType = "1";
    if (mData.get(position).isDirectory()) {
      fileType = "0";
    }
    holder.fileType = fileType;
    // The listener reads this position, so it must be set before setChecked runs below; a recycled
    // view's old listener holds this same holder.
    holder.position = position;

    holder.itemTitle.setText(mData.get(position).getName());
    holder.file = mData.get(position);

    if (holder.fileType.equals("1")) {
      holder.viewChe.setVisibility(View.VISIBLE);
      String tag = mData.get(position).getPath();
      // Takes the text after the last dot as the type label, so "/sdcard/a.txt" gives "txt"; with
      // no dot, lastIndexOf is -1 and the whole path is shown.
      tag = tag.substring(tag.lastIndexOf(".") + 1, tag.length());
      holder.itemInfo.setText(tag + " " + FileUtil.getSizeStr(holder.fileSize));
      holder.viewChe.setId(position);
      // Restoring the stored state does not touch changelist, because the listener ignores values
      // equal to checkBoxesStatus; a pending value in changelist then overrides it.
      holder.viewChe.setChecked(checkBoxesStatus.get(position));
      holder.viewChe.setOnCheckedChangeListener(new BookcaseOnCheckedChangeListener(holder));
      holder.fileIcon.setImageResource(R.drawable.book_icon);
      Boolean change = this.changelist.get(mData.get(position));
      if (change != null) {
        holder.viewChe.setChecked(change);
      }
    } else {
      holder.viewChe.setVisibility(View.GONE);
      // A book count of exactly 200 shows a fixed "big data folder" label instead of counts;
      // otherwise the folder count is shown only when above zero.
      if (howManyBooks[position] == 200) {
        holder.itemInfo.setText("大数据文件夹");
      } else {
        if (howManyDirectorys[position] > 0) {
          holder.itemInfo.setText(howManyDirectorys[position] + "个文件夹" + "   " + howManyBooks[position] + "本书籍");
        } else {
          holder.itemInfo.setText(howManyBooks[position] + "本书籍");
        }
      }
      if (mAppDao.checkingFavoriteFolder(mData.get(position).getPath())) {
        holder.fileIcon.setImageResource(R.drawable.favorite);
      } else {
        holder.fileIcon.setImageResource(R.drawable.folder_icon);
      }
    }
    return convertView;
  }

  public final class ViewHolder {
    public File file;
    public ImageView fileIcon;
    public String fileName;
    public String filePath;
    public Long fileSize;
    public String fileType;
    public TextView itemTitle;
    public TextView itemInfo;
    public CheckBox viewChe;
    private int position;
  }

  /**
   * Files whose checkbox changed since the last save, mapped to their new state; saveAdapterChange
   * applies and clears it.
   */
  public HashMap<File, Boolean> changelist;

  /**
   * Same bookkeeping as the listener but without its equality check, for callers that change a row
   * directly.
   */
  public void updateCheckBoxesStatus(File file, int position, boolean isChecked) {
    this.checkBoxesStatus.set(position, isChecked);
    this.changelist.put(file, isChecked);
  }

  class BookcaseOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    ViewHolder holder;

    public BookcaseOnCheckedChangeListener(ViewHolder holder) {
      this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Skips calls where the state already matches, so setChecked from getView does not queue a
      // change.
      if (checkBoxesStatus.get(holder.position) != isChecked) {
        checkBoxesStatus.set(holder.position, isChecked);
        changelist.put(mData.get(holder.position), isChecked);
      }
    }

  }

}
