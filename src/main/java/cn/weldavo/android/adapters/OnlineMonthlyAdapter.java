/*
 * Lists monthly entries from a protobuf response, each row showing its title and a two-digit rank
 * number. Rows reuse views through a ViewHolder stored in the view tag, and updateData swaps the
 * list. CoverRun downloads an entry's cover through NetService into the covers directory as
 * monthly_<id>.gif, then posts a message to handler, which rebuilds the same path, loads the file
 * and sets it on the ImageView. The download runs on whatever thread executes CoverRun, while the
 * bitmap is applied on the thread that created handler.
 */
package cn.weldavo.android.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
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

public class OnlineMonthlyAdapter extends BaseAdapter {

  Activity ac;
  MbookReaderApplication app;
  LayoutInflater inflater;

  List<MbookCmreadProtobuf.Monthly> data;


  NetService netService;

  public OnlineMonthlyAdapter(Activity ac, MbookReaderApplication app, List<MbookCmreadProtobuf.Monthly> data,
                              NetService netService) {
    this.ac = ac;
    this.app = app;
    this.inflater = ac.getLayoutInflater();
    this.data = data;
    this.netService = netService;
  }

  public void updateData(List<MbookCmreadProtobuf.Monthly> data) {
    this.data = data;
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return data == null ? 0 : data.size();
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
      convertView = inflater.inflate(R.layout.online_monthly_item, null);
      holder.name = (TextView) convertView.findViewById(R.id.recommend_monthly_name);
      holder.order = (TextView) convertView.findViewById(R.id.recommend_monthly_order);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    if (data != null) {
      MbookCmreadProtobuf.Monthly monthly = this.data.get(position);
      holder.monthly = monthly;
      holder.name.setText(monthly.getTitle());
      String strOrder;
      // Pads ranks below 10 with a zero: position 0 shows "01 .", position 11 shows "12 .".
      if (position + 1 < 10) {
        strOrder = "0" + (position + 1) + " ." ;
      } else {
        strOrder = (position + 1) + " .";
      }
      holder.order.setText(strOrder);
    }
    return convertView;
  }

  public class ViewHolder {
    public MbookCmreadProtobuf.Monthly monthly;
    public TextView name;
    public TextView order;
  }

  /**
   * A Handler created without a Looper binds to the thread that constructs the adapter, so image
   * views are touched only there.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (msg.obj != null) {
            ImageView img = (ImageView) msg.obj;
            // Must build the same file name as CoverRun.run, using the id passed in the bundle.
            String path = Paths.getCoversDirectoryPath() + "monthly_" + msg.getData().getString("monthlyId") + ".gif";
            Bitmap bit = BitmapUtil.loadBitmapInFile(path, img);
            if (bit != null) {
              img.setImageBitmap(bit);
            }
          }
          break;
      }
    }
  };

  class CoverRun implements Runnable {
    MbookCmreadProtobuf.Monthly monthly;
    ImageView img;

    public CoverRun(MbookCmreadProtobuf.Monthly monthly, ImageView img) {
      this.monthly = monthly;
      this.img = img;
    }

    @Override
    public void run() {
      String imgName = "monthly_" + monthly.getId() + ".gif";
      File destination = Paths.getCoversDirectory();
      File coverFile = new File(destination, imgName);
      // The message is sent once downFile returns; when loading then yields null, the handler
      // leaves the view as it is.
      netService.downFile(monthly.getCover(), coverFile);

      Bundle bundle = new Bundle();
      Message msg = new Message();
      msg.obj = img;
      msg.what = 1;
      bundle.putString("monthlyId", monthly.getId());
      msg.setData(bundle);
      handler.sendMessage(msg);
    }
  }

}
