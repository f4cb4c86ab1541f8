package cn.weldavo.android.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.ShareUserToken;
import cn.weldavo.android.share.RenRenShareUtils;

/**
 * Share menu, started with the text to share in "SHRAE_CONTENT" (spelt so by its callers). RenRen
 * posts the text as a status with the stored token, signing in through RenRenAuthWeb first when
 * there is none; SMS hands the text to the messaging app.
 */
public class ShareMenuActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code matched in onActivityResult.
	 */
	static final int REQUEST_RENREN_AUTH = 1;
	// Result codes of RenRenAuthWeb.
	static final int AUTH_OK = 1;
	static final int AUTH_FAILED = 2;

	private String shareContent;
	private RenRenShareUtils renRenShareUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_items_menu);
		// Sets the RenRen server address before any RenRenShareUtils call below.
		RenRenShareUtils.init(this);
		renRenShareUtils = new RenRenShareUtils();
		shareContent = getIntent().getStringExtra("SHRAE_CONTENT");
		findViewById(R.id.btnShareToRenren).setOnClickListener(this);
		findViewById(R.id.btnShareBySms).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShareToRenren:
			// A stored token skips sign-in, so the sign-in page opens only when there is none.
			ShareUserToken token = MbookAppDAO.get().getShareUserToken("RENREN");
			if (token != null) {
				new PublishToRenRen().execute(token.getAccessToken());
			} else {
				startActivityForResult(new Intent(this, RenRenAuthWeb.class), REQUEST_RENREN_AUTH);
			}
			break;
		case R.id.btnShareBySms:
			// "smsto:" with no number leaves the recipient to the user, and sms_body fills in the
			// text.
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			sms.putExtra("sms_body", shareContent);
			startActivity(sms);
			// The menu closes at once, since the messaging app takes over.
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_RENREN_AUTH) {
			return;
		}
		// Code 3 (the user went back from the sign-in page) leaves the menu as it is.
		if (resultCode == AUTH_OK && data != null) {
			new PublishToRenRen().execute(data.getStringExtra("ACCESS_TOKEN"));
		} else if (resultCode == AUTH_FAILED) {
			getMBookApplication().showToastMsg("人人网授权失败，请重试！");
		}
	}

	class PublishToRenRen extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Runs off the UI thread, as publishStatus requires.
			return renRenShareUtils.publishStatus(params[0], shareContent);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On failure the menu stays open so the user can try again.
			if (result == RenRenShareUtils.PUBLISH_OK) {
				getMBookApplication().showToastMsg("分享成功！");
				finish();
			} else {
				getMBookApplication().showToastMsg("分享失败，请稍后再试！");
			}
		}
	}
}
