package cn.weldavo.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.SPFeeAccount;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.view.dialog.CmreadForgotPasswordDialog;
import cn.weldavo.android.view.dialog.UnicomForgotPasswordDialog;
import cn.weldavo.android.view.dialog.UnicomRegisterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeePasswordSettingPopupWindowTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MbookReaderApplication app = (MbookReaderApplication) activity.getApplication();

	private static void click(Dialog dialog, int id) {
		assertTrue(dialog.findViewById(id).performClick());
	}

	@Test
	public void forgottenChinaMobilePasswordIsResetBySmsThenTheUserSignsIn() {
		// The fee login's "forgot password" opens the password window.
		new FeeLoginPopupWindow(activity, app, 1, null).show();
		click(ShadowDialog.getLatestDialog(), R.id.btnForgotPassword);
		Dialog setting = ShadowDialog.getLatestDialog();
		assertTrue(setting instanceof FeePasswordSettingPopupWindow);
		String tip = ((TextView) setting.findViewById(R.id.tipInfoFeeAccountSetting)).getText().toString();
		assertTrue(tip, tip.contains("106580808"));

		// China Mobile takes the new password by SMS.
		click(setting, R.id.btnSubmitRegFeePassword);
		Dialog sms = ShadowDialog.getLatestDialog();
		assertTrue(sms instanceof CmreadForgotPasswordDialog);
		((EditText) sms.findViewById(R.id.etxNewPasswd)).setText("ab12cd");
		click(sms, R.id.btnSubmitNewPassword);
		assertEquals("106580808", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("ab12cd", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		click(sms, R.id.btnReturnToLogin);

		// Then on to the sign-in with the new password.
		click(setting, R.id.btnShowFeeAccountLogin);
		assertTrue(!setting.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof FeeLoginPopupWindow);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void chinaUnicomRegistersANewAccountOrResendsTheForgottenPassword() {
		new FeePasswordSettingPopupWindow(activity, app, 3, null).show();
		click(ShadowDialog.getLatestDialog(), R.id.btnSubmitRegFeePassword);
		assertTrue(ShadowDialog.getLatestDialog() instanceof UnicomRegisterDialog);

		MbookAppDAO.get().saveSPFeeAccount(new SPFeeAccount("13000000000", "pw1234", 3));
		new FeePasswordSettingPopupWindow(activity, app, 3, null).show();
		click(ShadowDialog.getLatestDialog(), R.id.btnSubmitRegFeePassword);
		assertTrue(ShadowDialog.getLatestDialog() instanceof UnicomForgotPasswordDialog);
	}
}
