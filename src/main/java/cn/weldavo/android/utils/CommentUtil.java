/*
 * Loads and caches commenter avatar bitmaps, downloads missing avatars and reports a comment as
 * bad. Callers first use checkHeadCoverIsDelete and getHeadCoverLocalPath to map an avatar URL to
 * a file in the head-cover directory. They then pass the result to setHeadCover, which either
 * decodes that file into the caller's cache or shows a placeholder and starts a download whose
 * completion is posted to the caller's Handler. The download manager is static and shared by all
 * instances, while the set of requested URLs belongs to one instance.
 */
package cn.weldavo.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.weldavo.android.download.MultiThreadDownloadManager;
import cn.weldavo.android.download.OnUpdateProgressListener;
import cn.weldavo.android.event.Notifier;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.CommentHolder;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.view.LoginPopupWindow;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommentUtil {
	
	/**
	 * Result codes returned by thumUpReportComment, matched in the switch in reportBadComment.
	 */
	private static final int FAILED = 0, SUCCEEDED = 1, DUPLICATE = 2;
	
	/**
	 * Message.what sent to the cover Handler when an avatar download finishes; the Bundle carries
	 * the key "commentId".
	 */
	public static final int Head_Cover_DownSecusess= 1189846; 
	private String headLocalDir;
	
	private static MultiThreadDownloadManager headCoverManager = null;
	
	/**
	 * Trimmed remote URLs this instance has already handed to the download manager, so a list row
	 * that binds again does not start the same download twice.
	 */
	private Set<String> headCoverSet = new HashSet<String>();
	
	public CommentUtil(){
		if(headCoverManager==null){
			headCoverManager = new MultiThreadDownloadManager();
		}
		headLocalDir = Paths.getHeadCoverDirectoryPath();
	}
	
	/**
	 * isDelet is true when the local file is absent or empty (see checkHeadCoverIsDelete). In that
	 * case the placeholder avatar is shown and a download is queued; otherwise the local file is
	 * decoded or taken from headCache.
	 */
	public void setHeadCover(final ImageView headView,final int commentId,
			String remoteUrl,String localUrl,boolean isDelet,final Handler coverHandler,Map<String,Bitmap> headCache)
	{
		if(!isDelet)
		{
			if(!headCache.containsKey(localUrl))
			{
				Bitmap bit=createdThumbnailImg(localUrl);
				headView.setImageBitmap(bit);
				
				headCache.put(localUrl, bit);
				// Once the map holds more than 40 keys, the entry just added is removed again, so
				// the view keeps the bitmap but the cache holds at most 40 entries.
				if(headCache.keySet().size()>40)
				{
					headCache.remove(localUrl);
				}
			}else{
				headView.setImageBitmap(headCache.get(localUrl));
			}
			
		}
		else{
			headView.setImageResource(R.drawable.reading_board_default_commenter_avatar);
			
			if(headCoverManager ==null){
				headCoverManager = new MultiThreadDownloadManager();
			}
			
			OnUpdateProgressListener upateListener = new OnUpdateProgressListener() {
				
				public void onUpdateProgress(int taskId, long downloadedBytes,long totalBytes) {
					
				}
				
				public void onError(int taskId) {
					
				}
				//url下载完毕
				public void onComplete(int taskId, long downloadedBytes,long totalBytes) {
					// Only a complete transfer notifies the Handler, and the receiver can use
					// commentId to refresh the matching row.
					if(downloadedBytes==totalBytes)
					{
						if(coverHandler!=null)
						{
							Message msg = new Message();
							Bundle b=new Bundle();
							b.putInt("commentId", commentId);
							msg.setData(b);
							msg.what =Head_Cover_DownSecusess;
							coverHandler.sendMessage(msg);
						}
					}
				}
			};
			
			// Null, empty or already requested URLs start nothing. The check uses the trimmed URL
			// while the download uses it untrimmed.
			if(remoteUrl!=null&&!remoteUrl.equals("")&&!headCoverSet.contains(remoteUrl.trim()))
			{
				headCoverSet.add(remoteUrl.trim());
				headCoverManager.startDownloadTask(remoteUrl,localUrl,4,upateListener);
			}
		}
	}
	
	/**
	 * The first pass reads only the dimensions; the second decodes with a sample size that brings
	 * the height near 200 px. For example, 900 px high gives (int)4.5 = 4, and anything under 400
	 * px gives 1.
	 */
	public Bitmap createdThumbnailImg(String localPath){
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(localPath, options);
		options.inJustDecodeBounds=false;
		int sampleSize = (int)(options.outHeight/200f);
		if (sampleSize <= 0) sampleSize = 1;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(localPath, options);
	}
	
	/**
	 * Width grows by 250/60 px per unit of duration and is clamped to 120..250. For example, 20
	 * gives 83 and is raised to 120, 40 gives 166, and 60 or more gives 250.
	 */
	public int getPlayBtnWidth(int duration){
		int width = duration * 250/60;
		if(width< 120) width = 120;
		if(width>=250) width = 250;
		return width;
	}
	
	public boolean checkHeadCoverIsDelete(String headPhotoUrl){
		boolean isDelete =true;
		if(headPhotoUrl!=null){
			// The file name is the text after the last '/', so ".../a/b.jpg" becomes "b.jpg". It
			// is appended straight to headLocalDir, so that path must end with a separator;
			// getHeadCoverLocalPath uses the same mapping, so both agree on the file.
			String filename=headPhotoUrl.substring(headPhotoUrl.lastIndexOf('/')+1);
			File f = new File(headLocalDir+filename);
			if(f.exists()&&f.length()>0){
				isDelete = false;
			}
		}
		return isDelete;
	}
	
	public String getHeadCoverLocalPath(String headPhotoUrl){
		String localPath = null;
		if(headPhotoUrl!=null){
			String filename=headPhotoUrl.substring(headPhotoUrl.lastIndexOf('/')+1);
			localPath = headLocalDir+filename;
		}
		return localPath;
	}
	
	/**
	 * Without a logged-in user, shows the login popup and calls itself again only after a
	 * successful, uncancelled login. Otherwise the network call runs on the app's task executor
	 * and the toast is posted back through the main handler.
	 */
	public void reportBadComment(final Context mCtx,final MbookReaderApplication mApp, final View v,
			final NetService mNetService) {
		final MbookCmreadProtobuf.UserInfo.Builder user = mApp.getUserInfo();
		if (user == null) {
			LoginPopupWindow.LoginResult loginCallback = new LoginPopupWindow.LoginResult() {
				@Override
				public void callbackForResult(boolean result,
						boolean isUserCanceled) {
					if (!result || isUserCanceled)
						return;
					// 登录成功后继续举报
					reportBadComment(mCtx, mApp, v, mNetService);
				}
			};
			new LoginPopupWindow(mCtx, mApp, 0, true, loginCallback)
					.showLoginDialog();
		} else {
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				
				@Override
				public void run() {
					// The view's tag must be the row's CommentHolder; its commentId is sent
					// together with the user number and the fixed value 2.
					CommentHolder holder  = (CommentHolder)v.getTag();
					final int result = mNetService.thumUpReportComment(holder.commentId,
							user.getUserNo(), 2);
					mApp.getMainHandler().sendMessage(new Notifier<Void>() {
						@Override
						public void onNotified() {
							switch(result){
								case FAILED: 
									mApp.showToastMsg("网络异常,操作失败,请重试.");
									break;
								case SUCCEEDED: 
									mApp.showToastMsg("城管已出动,请稍安勿躁.");
									break;
								// DUPLICATE shows the same message as SUCCEEDED, so a repeated
								// report looks like a successful one.
								case DUPLICATE: 
									mApp.showToastMsg("城管已出动,请稍安勿躁.");
									break;
							}
						};
					});
				}
			});
		}
	}
	
}
