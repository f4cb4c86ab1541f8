/*
 * Robolectric tests of member sign-in and registration, all started from LoginPopupWindow.
 * UiWait.dialog finds the showing dialog of a given class and UiWait.signIn fills in and submits
 * the sign-in. `toast` blocks until the latest toast has the exact text given, so each step waits
 * for the app's reply before the next one starts. ReaderServer is started before each test, and
 * the replies checked here, such as a taken address or the member number, are its answers.
 */
package cn.weldavo.android.view;

import static cn.weldavo.android.reader.UiWait.dialog;
import static cn.weldavo.android.reader.UiWait.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.EditText;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.reader.UiWait;
import cn.weldavo.stub.ReaderServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginPopupWindowTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	private Activity activity;
	private MbookReaderApplication app;

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (MbookReaderApplication) activity.getApplication();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void toast(String text) throws Exception {
		// Compares with equals, so the whole toast text must match, not a part of it.
		UiWait.until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void openSignIn() {
		new LoginPopupWindow(activity, app, 0, true, null).showLoginDialog();
	}

	@Test
	public void registrationBySmsThatFailsToSendGoesOnByEmailAndTheNewMemberSignsIn() throws Exception {
		openSignIn();
		dialog(LoginPopupWindow.class).findViewById(R.id.btnMbookRegister).performClick();
		Dialog sms = dialog(MbookRegisterBySMSDialog.class);
		// "abc" has 3 characters, below the 4-character minimum, so sending is refused with the
		// length toast.
		type(sms, R.id.etxRegisterPasswd, "abc");
		sms.findViewById(R.id.btnSendRegisterSMS).performClick();
		toast("请输入4-16位数字或字母的登录密码");
		type(sms, R.id.etxRegisterPasswd, "reg2024");
		sms.findViewById(R.id.btnSendRegisterSMS).performClick();
		// The phone sends the sign-up SMS, and reports that it could not.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("12114", sent.getDestinationAddress());
		// The SMS body is a fixed prefix followed by the password typed in.
		assertEquals("麦壳 ZCreg2024", sent.getText());
		// Reports a generic radio failure for the sent SMS, which must move the user on to
		// registration by e-mail.
		sent.getSentIntent().send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		toast("注册短信发送失败!");
		assertFalse("a receiver kept", shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getIntentFilter().hasAction("SMS_SENT")));

		// Registration by e-mail instead: a taken address is refused, a new one registers.
		Dialog email = dialog(MbookRegisterByEmailDialog.class);
		type(email, R.id.etxRegisterEmail, "lin@reader.example");
		type(email, R.id.etxEmailRegPasswd, "reg2024");
		type(email, R.id.etxRegisterNickname, "雨夜书生");
		email.findViewById(R.id.btnSendEmailRegister).performClick();
		toast("邮箱已经被注册过了,请重新填写后,再提交注册!");
		// nanoTime gives an address not used before, so this registration succeeds even when the
		// server keeps accounts from earlier runs.
		String address = "reader" + System.nanoTime() + "@reader.example";
		type(email, R.id.etxRegisterEmail, address);
		email.findViewById(R.id.btnSendEmailRegister).performClick();
		toast("注册成功!");
		assertFalse(email.isShowing());

		// The successful registration closed its dialog, so the sign-in is opened again.
		openSignIn();
		signIn(address, "reg2024");
		UiWait.until("the new member signed in", () -> app.getUserInfo() != null);
		assertEquals("雨夜书生", app.getUserInfo().getNickname());
	}

	@Test
	public void aFailedSignInOffersHelpToFindThePasswordOrRetry() throws Exception {
		openSignIn();
		Dialog login = signIn("yedu@reader.example", "wrong99");
		toast("登录失败，请检查账号及密码是否正确");
		// The help takes the sign-in's place.
		Dialog help = dialog(MbookLoginFailDialog.class);
		// The failure dialog replaces the sign-in, which must no longer be showing.
		assertFalse(login.isShowing());

		// Finding the password: the server mails a new one to a member's address only.
		help.findViewById(R.id.btnLoginFailToFindPwd).performClick();
		Dialog find = dialog(MbookSendLoginNameFindPwdDialog.class);
		type(find, R.id.etxFillLoginNameGetPwd, "nobody@reader.example");
		find.findViewById(R.id.btnSendLoginNameFindPwd).performClick();
		toast("邮箱账号不存在，请检查你输入的邮箱地址!");
		type(find, R.id.etxFillLoginNameGetPwd, "yedu@reader.example");
		find.findViewById(R.id.btnSendLoginNameFindPwd).performClick();
		toast("已经将新密码发送到你的邮箱中，请查收!");
		assertFalse(find.isShowing());

		// Retrying with the right password signs in.
		openSignIn();
		signIn("yedu@reader.example", "wrong99");
		// Retry leads back to a sign-in dialog that signIn then fills with the right password.
		dialog(MbookLoginFailDialog.class).findViewById(R.id.btnLoginFailBackRetry).performClick();
		signIn("yedu@reader.example", "yedu123");
		UiWait.until("the sign-in", () -> app.getUserInfo() != null);
		// The server's member number for this account.
		assertEquals(2, app.getUserNo());
	}
}
