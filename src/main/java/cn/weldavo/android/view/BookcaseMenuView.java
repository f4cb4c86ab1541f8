/*
 * Drives the long-press menu for one shelf book: a full-screen popup with buttons to add a
 * launcher shortcut, rename, delete and clear the shelf, plus a spinner that moves the book to
 * another sort. buildPopupWindow stores the target book but builds the popup and its listeners
 * only on the first call. showPopWindow needs that build to have run, then refreshes the spinner
 * and shows the popup. Each listener reads mHandleBookcase at click time, so it acts on the book
 * from the latest buildPopupWindow call. Changes go through MbookAppDAO and end with a shelf
 * refresh message.
 */
package cn.weldavo.android.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import cn.weldavo.android.adapters.BookcaseSortSpinnerAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.view.dialog.AlertDialog;

import java.io.File;

public class BookcaseMenuView
{
  /**
   * The book the menu acts on, replaced on every buildPopupWindow call and read by all listeners
   * when they fire.
   */
  private Bookcase   mHandleBookcase;
  LayoutInflater     inflater;
  HomeScreenActivity mActivity;
  MbookReaderApplication mApp;

  public BookcaseMenuView(HomeScreenActivity ac, LayoutInflater inflater, MbookReaderApplication app)
  {
    this.inflater = inflater;
    this.mActivity = ac;
    this.mApp = app;
  }

  PopupWindow        menuPopupWindow;
  View               dialogPanel;
  Spinner            sp_label;
  BookcaseSortSpinnerAdapter spinnerAdapter;

  public void buildPopupWindow(Bookcase bookcase)
  {
    mHandleBookcase = bookcase;
    // Built once; later calls only swap mHandleBookcase, and the listeners made here pick up the
    // new book.
    if(menuPopupWindow==null){
      View duPop = inflater.inflate(R.layout.bookcase_long_click_menu, null, true);
      menuPopupWindow = new PopupWindow(duPop, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, true);
      // A background drawable is set so the focusable popup can be dismissed by a touch outside it
      // or by the back key.
      menuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
      menuPopupWindow.setAnimationStyle(R.style.PopupAnimation);
      sp_label=(Spinner)duPop.findViewById(R.id.sp_label);
      //点击空白处取消菜单
      duPop.setOnClickListener(new OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
              menuPopupWindow.dismiss();
          }
      });
      
      //书架长按---创建快捷
      Button btnCreateBookShortcut = (Button)duPop.findViewById(R.id.btnCreateBookShortcut);
      btnCreateBookShortcut.setOnClickListener(new OnClickListener()
      {
          @Override
          public void onClick(View view)
          {
              Intent thisIntent=new Intent();
              thisIntent.setClass(mActivity, MbookReaderActivity.class);
              // The book id travels as the intent action string, so a book with id 12 gets the
              // action "12".
              thisIntent.setAction(String.valueOf(mHandleBookcase.id));
              thisIntent.putExtra("FROM_SHORTCUT",true);
              Intent addShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
              addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mHandleBookcase.bookName);
              addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,thisIntent);
              
              //快捷方式的图标
              String path=mHandleBookcase.getCoverPath();
              // The cover image is used only when a path is set and the file has a nonzero length;
              // otherwise the bundled book drawable becomes the icon.
              if(path!= null && new File(path).length()>0){
                Bitmap cover = BitmapFactory.decodeFile(path);
                addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, cover); 
              }else{
                Parcelable icon = Intent.ShortcutIconResource.fromContext( mActivity, R.drawable.book );  
                addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon); 
              }
              
              mActivity.sendBroadcast(addShortcut);  
              mApp.showToastMsg("《"+mHandleBookcase.bookName+"》桌面快捷创建成功。");
              menuPopupWindow.dismiss();
          }           
      });
      
      //重命名
      Button btnRenamingBook = (Button)duPop.findViewById(R.id.btnRenamingBook);
      btnRenamingBook.setOnClickListener(new OnClickListener()
      {
        public void onClick(View v)
        {
          final AlertDialog alertDialog = new AlertDialog(mActivity, "重命名", null);
          alertDialog.setCustomizeView(R.layout.rename_book_panel);
          final EditText edtxtNewBookName = (EditText) alertDialog.findViewById(R.id.edtxtNewBookName);
          // The rename box starts out filled with the current name.
          edtxtNewBookName.setText(mHandleBookcase.bookName);
          // 确定
          alertDialog.setPositiveButton("确定", new OnClickListener()
          {
            public void onClick(View view)
            {
              String newName = edtxtNewBookName.getText().toString();
              // A blank name shows an error toast and leaves the dialog open for another try.
              if (StringUtil.isNotBlank(newName))
              {
                mHandleBookcase.bookName = newName;
                // The new name and an emptied file path are both saved by the DAO before the shelf
                // is told to refresh.
                mHandleBookcase.filePath = "";
                MbookAppDAO.get().renameBookcase(mHandleBookcase);
                mApp.sendBookShelfRefreshMessage();
                mApp.showToastMsg("修改成功");
                alertDialog.cancel();
              }
              else
              {
                mApp.showToastMsg("输入有误");
              }
            }
          });
          // 取消
          alertDialog.setNegativeButton("取消", new OnClickListener()
          {
            public void onClick(View view)
            {
              alertDialog.cancel();
              // The menu was dismissed when this dialog opened, so cancelling reopens it for the
              // same book.
              showPopWindow();
            }
          });
          alertDialog.show();
          // The menu closes after the dialog appears; each cancel button reopens it through
          // showPopWindow.
          menuPopupWindow.dismiss();
        }
      });
      
      //删除书籍按钮
      Button btnRemoveBookcase = (Button)duPop.findViewById(R.id.btnRemoveBookcase);
      btnRemoveBookcase.setOnClickListener(new OnClickListener()
      {
        public void onClick(View v)
        {
          final AlertDialog removeBookDialog = new AlertDialog(mActivity, "删除书籍", "是否确认删除书籍："+ mHandleBookcase.bookName);
          removeBookDialog.setCustomizeView(R.layout.remove_book_confirm_panel);
          
          // 确认删除
          removeBookDialog.setPositiveButton("确认删除", new OnClickListener()
          {
            public void onClick(View view)
            {
              MbookAppDAO mAppDao = MbookAppDAO.get();
              // The refresh, the file removal and the success toast all happen only when the DAO
              // reports the row deleted; if it does not, the dialog just closes.
              if (mAppDao.delBookcase(mHandleBookcase.id))
              {
                mApp.sendBookShelfRefreshMessage();
                // The checkbox is read from the dialog's custom view at confirm time, not when the
                // dialog was built.
                CheckBox chkboxDelBookFile = (CheckBox) removeBookDialog.findViewById(R.id.chkboxAlsoDeleteBookFile);
                // 如果勾选，并且，有原文件，则同时删除原文件
                boolean alsoDeleteFile = chkboxDelBookFile.isChecked();
                if (alsoDeleteFile && mHandleBookcase != null && mHandleBookcase.filePath != null)
                {
                  File bookFile = new File(mHandleBookcase.filePath);
                  if (bookFile.exists())
                  {
                    bookFile.delete();
                  }
                }
                //如果是网络书本 同时删除生成的临时文件
                if (mHandleBookcase.sourceFlag == 4 && mHandleBookcase.filePath != null
                    && mHandleBookcase.filePath.lastIndexOf(".") > mHandleBookcase.filePath.lastIndexOf("/"))
                {
                  // The cache name is the file name without directory and extension, plus "_" + id
                  // + ".tmbk". For example "/a/b/story.txt" with id 12 gives "story_12.tmbk". A path
                  // without a "." in its file name (empty after a rename) names no cache.
                  String fileName=mHandleBookcase.filePath.substring(mHandleBookcase.filePath.lastIndexOf("/")+1,mHandleBookcase.filePath.lastIndexOf("."));
                  File bookFile = new File(Paths.getMBKCacheDirectoryPath()+fileName+"_"+mHandleBookcase.id+".tmbk");
                  if (bookFile.exists())
                  {
                    bookFile.delete();
                  }
                }
                mApp.showToastMsg("删除成功");
              }
              // The dialog closes whether or not the deletion succeeded.
              removeBookDialog.cancel();
            }
          });
          // 取消返回
          removeBookDialog.setNegativeButton("取消返回", new OnClickListener()
          {
            public void onClick(View view)
            {
              removeBookDialog.cancel();
              showPopWindow();
            }
          });
          removeBookDialog.show();
          menuPopupWindow.dismiss();
        }
      });
      
      //清空全部按钮
      Button btnClearAllBook = (Button)duPop.findViewById(R.id.btnClearAllBook);
      btnClearAllBook.setOnClickListener(new OnClickListener()
      {
        public void onClick(View v)
        {
          final AlertDialog alertDialog = new AlertDialog(mActivity, "清空书架", "是否确认清空书架内所有书籍？");
          // 确定
          alertDialog.setPositiveButton("确认清空", new OnClickListener()
          {
            public void onClick(View view)
            {
              // Removes every bookcase record through the DAO; unlike single removal, no book
              // files or cache files are deleted here.
              MbookAppDAO.get().delAllBookcase();
              mApp.sendBookShelfRefreshMessage();
              mApp.showToastMsg("清空书架成功");
              alertDialog.cancel();
            }
          });
          // 取消
          alertDialog.setNegativeButton("取消返回", new OnClickListener()
          {
            public void onClick(View view)
            {
              alertDialog.cancel();
              showPopWindow();
            }
          });
          alertDialog.show();
          menuPopupWindow.dismiss();
        }
      });
      // The sort list is loaded when the popup is first built; showPopWindow refreshes the adapter
      // on each show.
      spinnerAdapter=new BookcaseSortSpinnerAdapter(mActivity,mApp,MbookAppDAO.get().getAllBookSort());
      sp_label.setAdapter(spinnerAdapter);
    }
  }

  /**
   * Needs buildPopupWindow to have run first, since spinnerAdapter, sp_label and menuPopupWindow
   * are created there and mHandleBookcase must be set.
   */
  public void showPopWindow()
  {
    spinnerAdapter.update();
    // The Spinner delivers this preset selection to the listener below as well; the listener
    // ignores a pick of the sort the book already has.
    sp_label.setSelection(spinnerAdapter.getPosition(mHandleBookcase.sort), false);
    // A new listener replaces the previous one on every show, so it always compares against the
    // current book.
    sp_label.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 // A null row view or tag, or the book's own sort, is ignored; only a row with
                 // another sort moves the book to it, then the menu closes and the shelf refreshes.
                 if(view!=null){
                   BookcaseSortSpinnerAdapter.ViewHolder viewHolder = (BookcaseSortSpinnerAdapter.ViewHolder) view.getTag();
                   if(viewHolder!=null && viewHolder.sort.id!=mHandleBookcase.sort){
                     MbookAppDAO.get().updateBookcaseSortById(mHandleBookcase.id,viewHolder.sort.id);
                     menuPopupWindow.dismiss();
                     mApp.sendBookShelfRefreshMessage();
                   }
                 }
              }
             public void onNothingSelected(AdapterView<?> arg0) {
             }
         });
    //显示PopupWindow
    menuPopupWindow.showAtLocation((View) mActivity.findViewById(R.id.mainLayout), Gravity.CENTER, 17, 17);
    menuPopupWindow.update();
  }
}
