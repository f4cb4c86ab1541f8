/*
 * Feeds a list of recommended apps, each row showing name, comment and icon. getView first tries
 * the icon file reapp_<id>.gif in the covers directory. When that file is missing and the icon URL
 * is longer than five characters, a CoverRun goes to the application's image-loading executor. It
 * downloads the file through NetService and posts a message back to its Handler, which reloads the
 * same file and sets it only if the ImageView's tag still holds that app's id. Rows come only from
 * data, which updateData replaces; getItem and getItemId return fixed values.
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

/**
 * 应用列表
 */
public class AppsAdapter extends BaseAdapter {

    LayoutInflater inflater;
    MbookReaderApplication app;
    /**
     * Held by reference, not copied; null makes getCount report zero rows.
     */
    List<MbookCmreadProtobuf.RecommendApps> data;
    Activity ac;
    NetService netService;

    public AppsAdapter(Activity ac, MbookReaderApplication app,
                       List<MbookCmreadProtobuf.RecommendApps> data, NetService netService) {
        this.ac = ac;
        this.app = app;
        this.data = data;
        this.netService = netService;
        this.inflater = ac.getLayoutInflater();
    }

    /**
     * Passing null empties the list; notifyDataSetChanged makes the ListView call getCount and
     * getView again.
     */
    public void updateData(List<MbookCmreadProtobuf.RecommendApps> data) {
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

    /**
     * Reuses convertView through a ViewHolder stored in its tag. A recycled view keeps the icon of
     * its earlier row until a cached or downloaded bitmap replaces it; the icon view's tag holds
     * the id of the app it now shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.apps_list_item, null);
            holder.appName = (TextView) convertView.findViewById(R.id.appName_text);
            holder.appComment = (TextView) convertView
                    .findViewById(R.id.appcomment_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.appicon_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // position is bounded by getCount; a null entry skips all binding, so a recycled row keeps
        // the previous row's texts and icon.
        MbookCmreadProtobuf.RecommendApps reapp = data.get(position);

        if (reapp != null) {
            holder.appName.setText(reapp.getName());
            holder.appComment.setText(reapp.getComment());
            holder.downloadUrl = reapp.getDownloadUrl();
            holder.id = reapp.getId();
            // Tagging the icon with the id before any load lets a later CoverRun result check that
            // the view still belongs to this app.
            holder.icon.setTag(reapp.getId());

            // For id 42 this gives the covers directory path followed by reapp_42.gif, the same
            // name CoverRun writes.
            String path = Paths.getCoversDirectoryPath() + "reapp_"
                    + reapp.getId() + ".gif";
            Bitmap bit = BitmapUtil.loadBitmapInFile(path, holder.icon);

            if (bit != null) {
                holder.icon.setImageBitmap(bit);
            } else if (reapp.getIconUrl() != null
                    && reapp.getIconUrl().length() > 5) {
                // The length check also rules out null; every getView that misses the file queues
                // a new task, so rows scrolled past more than once can be queued again.
                app.getLoadingImgTaskExecutor().executeTask(
                        new CoverRun(reapp, holder.icon));
            }
        }

        return convertView;
    }

    /**
     * run executes on the executor thread, but the Handler is created when getView constructs the
     * task. With no Looper argument it binds to the Looper of that thread, the UI thread, so
     * handleMessage runs there and may touch the ImageView.
     */
    class CoverRun implements Runnable {
        // Shows the downloaded icon once the file is in the covers directory
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (msg.obj != null) {
                            ImageView img = (ImageView) msg.obj;
                            // The path is rebuilt from the id in the bundle rather than from the
                            // task's fields, matching the name run wrote.
                            String path = Paths.getCoversDirectoryPath() + "reapp_"
                                    + msg.getData().getInt("reappId") + ".gif";
                            Bitmap bit = BitmapUtil.loadBitmapInFile(path, img);
                            // A failed or empty download leaves the image unchanged, and so does
                            // one for an app whose row has since taken over the recycled view.
                            if (bit != null && img.getTag().equals(msg.getData().getInt("reappId"))) {
                                img.setImageBitmap(bit);
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        };
        MbookCmreadProtobuf.RecommendApps reapp;
        ImageView img;

        public CoverRun(MbookCmreadProtobuf.RecommendApps reapp, ImageView img) {
            this.reapp = reapp;
            this.img = img;

        }

        /**
         * The message is sent as soon as downFile returns, with no check of its outcome; the
         * handler's null bitmap test covers a download that produced no readable file.
         */
        @Override
        public void run() {
            String imgName = "reapp_" + reapp.getId() + ".gif";
            File destination = Paths.getCoversDirectory();
            File iconFile = new File(destination, imgName);
            netService.downFile(reapp.getIconUrl(), iconFile);

            Bundle bundle = new Bundle();
            Message msg = new Message();
            msg.obj = img;
            msg.what = 1;
            bundle.putInt("reappId", reapp.getId());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView appName;
        public TextView appComment;
        public String downloadUrl;
        public int id;

    }
}
