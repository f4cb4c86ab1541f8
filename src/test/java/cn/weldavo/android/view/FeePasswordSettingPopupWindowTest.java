/*
 * Robolectric tests of the fee-account dialogs. Each test opens FeeLoginPopupWindow or
 * FeePasswordSettingPopupWindow on a plain Activity, clicks buttons with `click`, and follows the
 * flow through the dialog that ShadowDialog reports as latest. The China Mobile tests pass 1 and
 * the China Unicom test passes 3, as their names say. The tests check SMS traffic through the
 * shadow SmsManager, receivers left on the application, and the answers given to the login
 * callback.
 */
package cn.weldavo.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.SPFeeAccount;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.reader.UiWait;
import cn.weldavo.android.view.dialog.CmreadForgotPasswordDialog;
import cn.weldavo.android.view.dialog.UnicomForgotPasswordDialog;
import cn.weldavo.android.view.dialog.UnicomRegisterDialog;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeePasswordSettingPopupWindowTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	/**
	 * JUnit builds a new instance for each test, so every test gets its own activity and
	 * application reference.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MbookReaderApplication app = (MbookReaderApplication) activity.getApplication();

	private static void click(Dialog dialog, int id) {
		// performClick returns true only when a click listener ran, so a button with no listener
		// fails here instead of passing silently.
		assertTrue(dialog.findViewById(id).performClick());
	}

	@Test
	public void forgottenChinaMobilePasswordIsResetBySmsThenTheUserSignsIn() throws Exception {
		// The fee login's "forgot password" opens the password window.
		new FeeLoginPopupWindow(activity, app, 1, null).show();
		click(ShadowDialog.getLatestDialog(), R.id.btnForgotPassword);
		Dialog setting = ShadowDialog.getLatestDialog();
		assertTrue(setting instanceof FeePasswordSettingPopupWindow);
		String tip = ((TextView) setting.findViewById(R.id.tipInfoFeeAccountSetting)).getText().toString();
		// The tip names the same number the reset SMS is later sent to.
		assertTrue(tip, tip.contains("106580808"));

		// China Mobile takes the new password by SMS.
		click(setting, R.id.btnSubmitRegFeePassword);
		Dialog sms = ShadowDialog.getLatestDialog();
		assertTrue(sms instanceof CmreadForgotPasswordDialog);
		((EditText) sms.findViewById(R.id.etxNewPasswd)).setText("ab12cd");
		click(sms, R.id.btnSubmitNewPassword);
		assertEquals("106580808", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("ab12cd", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// Fires the SMS's sent intent with RESULT_OK, as the radio would after the message goes
		// out.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(activity, Activity.RESULT_OK, null);
		UiWait.until("the sent toast", () -> "发送成功，请留意系统回复短信".equals(ShadowToast.getTextOfLatestToast()));
		// After one report no SMS_SENT receiver may remain registered on the application.
		assertFalse("a receiver kept", shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getIntentFilter().hasAction("SMS_SENT")));
		click(sms, R.id.btnReturnToLogin);

		// Then on to the sign-in with the new password.
		click(setting, R.id.btnShowFeeAccountLogin);
		assertTrue(!setting.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof FeeLoginPopupWindow);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aChinaMobileSignInLeftWithBackIsNoCancelWhenTheUserSignsInAgain() throws Exception {
		ReaderServer.start();
		// There are two slots for the two sign-ins, and count is a one-element array so the lambda
		// can advance it. A third answer would throw ArrayIndexOutOfBoundsException.
		boolean[][] answers = new boolean[2][];
		int[] count = { 0 };
		FeeLoginPopupWindow login = new FeeLoginPopupWindow(activity, app, 1, (ok, canceled) -> answers[count[0]++] = new boolean[] { ok, canceled });
		for (int i = 0; i < 2; i++) {
			login.show();
			((EditText) login.findViewById(R.id.etxFeeLoginMobile)).setText("13800138000");
			((EditText) login.findViewById(R.id.etxFeeLoginPasswd)).setText("1234");
			click(login, R.id.btnSubmitFeeAccountLogin);
			if (i == 0) { // Back while the first sign-in runs
				// Back goes to whichever dialog is latest once the first sign-in has been
				// submitted.
				ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			// A final copy of i + 1 for the lambda, which cannot capture the changing loop
			// variable.
			int answered = i + 1;
			UiWait.until("the answer", () -> count[0] == answered);
		}
		// The first sign-in must report canceled. The second, on the same window, must report
		// success and not canceled, so the earlier Back does not carry over.
		assertTrue(answers[0][1]);
		assertTrue(answers[1][0]);
		assertFalse(answers[1][1]);
	}

	@Test
	public void chinaUnicomRegistersANewAccountOrResendsTheForgottenPassword() {
		// With no saved account, the button leads to registration.
		new FeePasswordSettingPopupWindow(activity, app, 3, null).show();
		click(ShadowDialog.getLatestDialog(), R.id.btnSubmitRegFeePassword);
		assertTrue(ShadowDialog.getLatestDialog() instanceof UnicomRegisterDialog);

		// Once an account for 3 is saved, a new window sends the same button to the
		// forgotten-password dialog instead.
		MbookAppDAO.get().saveSPFeeAccount(new SPFeeAccount("13000000000", "pw1234", 3));
		new FeePasswordSettingPopupWindow(activity, app, 3, null).show();
		click(ShadowDialog.getLatestDialog(), R.id.btnSubmitRegFeePassword);
		assertTrue(ShadowDialog.getLatestDialog() instanceof UnicomForgotPasswordDialog);
	}
}
