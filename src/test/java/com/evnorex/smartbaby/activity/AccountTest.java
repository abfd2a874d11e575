/*
 * Drives the login, register and password-reset screens end to end. Each test registers users and
 * watches on the server, types into the real views and clicks. It then checks the screens the app
 * opens and what ends up on the server, in the application object and in preferences. Users are
 * registered with MD5Security.code(password, 16), the same form the register test finds the server
 * storing.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTestCase {

	/**
	 * Eleven digits starting with 1, so validatePhone accepts it.
	 */
	private static final String PHONE = "13800000001";

	private static LoginActivity openLogin(String flag) {
		// Every test here passes flagRegister as "0".
		return Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("flagRegister", flag)).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A watch of the named child, bound to the user in a family group of its own. */
	private void bindWatch(String watch, String name, String user) {
		// The watch number, plain and with prefixes, fills several fields so that each watch gets
		// values of its own; the remaining arguments are fixed.
		server.registerWatch(watch, "86" + watch, "46" + watch, "SN" + watch, "AA:BB:CC:DD:EE:FF", name, "girl",
				"2019-01-01", "110", "20", "1", watch);
		server.bindWatch(watch, user);
	}

	@Test
	public void theLauncherOpensTheLoginScreenWithTheRememberedUser() {
		// The pair is remembered before the launcher runs, so the login screen can only have
		// filled its fields from preferences.
		PreferenceUtils.rememberUserInfo(SmartBabyApplication.getInstance(), PHONE, "secret");

		Robolectric.buildActivity(SplashActivity.class).setup();
		// Two seconds of looper time let the splash screen's delayed start of the login screen
		// fire.
		wait(2);
		LoginActivity login = startedNext(LoginActivity.class);

		assertEquals(PHONE, text(login, R.id.input_username_id));
		assertEquals("secret", text(login, R.id.input_pwd_id));
	}

	@Test
	public void loginOpensHomeWithTheUsersFriendsGroupsAndChildren() throws Exception {
		server.registerUser(PHONE, MD5Security.code("secret", 16));
		server.registerUser("13800000002", MD5Security.code("x", 16));
		server.makeFriends(PHONE, "13800000002");
		bindWatch("13900000009", "Lily", PHONE);
		LoginActivity login = openLogin("0");

		type(login, R.id.input_username_id, PHONE);
		type(login, R.id.input_pwd_id, "secret");
		click(login, R.id.login_submit_id_new);
		// The token shows that the login answer was handled; wait(1) then lets delayed work run
		// before the home screen is opened.
		await(() -> !SmartBabyApplication.getInstance().getToken().isEmpty());
		wait(1);
		HomeActivity home = startedNext(HomeActivity.class);

		assertEquals(server.tokenOf(PHONE), SmartBabyApplication.getInstance().getToken());
		// The password is remembered as typed, not as its hash.
		assertEquals("secret", PreferenceUtils.getRememberPwd(login));
		ListView children = (ListView) home.findViewById(R.id.lv_babys);
		// The children list fills from later answers, so the test waits for it instead of reading
		// it at once.
		await(() -> children.getAdapter().getCount() == 1);
		assertEquals("Lily", ((Child) children.getAdapter().getItem(0)).getName());
		// One friend comes from makeFriends and one group from the single bound watch.
		assertEquals(1, SmartBabyApplication.getInstance().getHelper().getFriendDataDao().queryForAll().size());
		assertEquals(1, SmartBabyApplication.getInstance().getHelper().getGroupDataDao().queryForAll().size());
	}

	@Test
	public void loginListsEveryBoundWatchEvenWhenTheFirstAnswerComesLast() throws Exception {
		server.registerUser(PHONE, MD5Security.code("secret", 16));
		bindWatch("13900000009", "Lily", PHONE);
		bindWatch("13900000019", "Tom", PHONE);
		// Holding the next babyinfo_get answer back by one second makes the answers arrive out of
		// order; both watches must still be listed after 2 s.
		server.delayNext("babyinfo_get", 1000);

		HomeActivity home = WatchTestCase.logIn(PHONE, "secret");
		runFor(2000);

		assertEquals(2, ((ListView) home.findViewById(R.id.lv_babys)).getAdapter().getCount());
	}

	@Test
	public void afterLogoutTheNextUserGetsNoneOfThePreviousUsersGroupsOrChildren() throws Exception {
		server.registerUser(PHONE, MD5Security.code("secret", 16));
		server.registerUser("13800000002", MD5Security.code("x", 16));
		bindWatch("13900000009", "Lily", PHONE);
		bindWatch("13900000019", "Tom", "13800000002");
		HomeActivity home = WatchTestCase.logIn(PHONE, "secret");

		// Logging out must return to the login screen and empty the cached group members.
		click(home, R.id.exitAccount);
		startedNext(LoginActivity.class);
		assertTrue(SmartBabyApplication.getInstance().getCacheGroupMember().isEmpty());
		// The second user must see only Tom, with nothing from the first session.
		ListView children = (ListView) WatchTestCase.logIn("13800000002", "x").findViewById(R.id.lv_babys);
		runFor(1000);

		assertEquals(1, children.getAdapter().getCount());
		assertEquals("Tom", ((Child) children.getAdapter().getItem(0)).getName());
	}

	@Test
	public void aWrongPasswordShowsTheAlertAndAnEmptyFieldItsToast() throws Exception {
		server.registerUser(PHONE, MD5Security.code("secret", 16));
		LoginActivity login = openLogin("0");

		type(login, R.id.input_username_id, PHONE);
		// With the password field empty, the app answers with a toast.
		click(login, R.id.login_submit_id_new);
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.input_pwd_id, "wrong");
		click(login, R.id.login_submit_id_new);
		// The wrong password comes back as an alert, and no token is kept.
		assertEquals("用户名或密码错误！", alertMessage());
		assertEquals("", SmartBabyApplication.getInstance().getToken());
	}

	@Test
	public void registerStoresTheUserAndLogsInWithIt() throws Exception {
		LoginActivity login = openLogin("0");
		click(login, R.id.register_submit_id);
		// Register is opened for a result. The test builds it from the same intent and later hands
		// its result back to the login screen.
		Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();

		type(register, R.id.input_reg_username_id, PHONE);
		type(register, R.id.input_reg_pwd_id, "secret");
		type(register, R.id.input_reg_confim_pwd_id, "secret");
		click(register, R.id.btn_register);
		// Once the register screen finishes, the server must hold the 16-character hash of the
		// password.
		await(register::isFinishing);
		assertEquals(MD5Security.code("secret", 16), server.pwdmd5Of(PHONE));

		// Handing the register result to the login screen must log the new user in without any
		// typing.
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		await(() -> !SmartBabyApplication.getInstance().getToken().isEmpty());
		wait(1);
		startedNext(HomeActivity.class);
	}

	@Test
	public void registerRefusesATakenPhoneABadPhoneAndAMismatch() throws Exception {
		server.registerUser(PHONE, MD5Security.code("old", 16));
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

		// Five digits fail the phone check first. The next round fixes the phone but changes the
		// confirmation so that the passwords differ.
		type(register, R.id.input_reg_username_id, "12345");
		type(register, R.id.input_reg_pwd_id, "a");
		type(register, R.id.input_reg_confim_pwd_id, "a");
		click(register, R.id.btn_register);
		assertEquals("请输入有效的手机号", ShadowToast.getTextOfLatestToast());

		type(register, R.id.input_reg_username_id, "13800000003");
		type(register, R.id.input_reg_confim_pwd_id, "b");
		click(register, R.id.btn_register);
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt may create the user on the server.
		assertNull(server.pwdmd5Of("13800000003"));

		type(register, R.id.input_reg_username_id, PHONE);
		type(register, R.id.input_reg_confim_pwd_id, "a");
		click(register, R.id.btn_register);
		// A taken phone passes the local checks, and the server refuses it with an alert; the
		// screen stays open.
		assertEquals("该手机号已注册", alertMessage());
		assertFalse(register.isFinishing());
	}

	@Test
	public void resetPasswordNeedsTheSmsCodeAndThenTheNewPasswordLogsIn() throws Exception {
		server.registerUser(PHONE, MD5Security.code("old", 16));
		RestPasswordActivity reset = Robolectric.buildActivity(RestPasswordActivity.class).setup().get();
		type(reset, R.id.input_username_id, PHONE);
		click(reset, R.id.id_send_verify_code);
		// The code is generated by the server and read back from it, in place of the SMS delivery.
		await(() -> server.lastSmsCode(PHONE) != null);
		type(reset, R.id.input_pwd_id, "new");
		type(reset, R.id.input_confim_pwd_id, "new");

		// Picks a six-digit code that is sure to differ from the real one, so this attempt must
		// fail.
		type(reset, R.id.verify_code_id, "000000".equals(server.lastSmsCode(PHONE)) ? "111111" : "000000");
		click(reset, R.id.btn_reset);
		await(() -> "验证码输入错误或已过期!".equals(ShadowToast.getTextOfLatestToast()));
		// The wrong code must leave the stored hash unchanged.
		assertEquals(MD5Security.code("old", 16), server.pwdmd5Of(PHONE));

		type(reset, R.id.verify_code_id, server.lastSmsCode(PHONE));
		click(reset, R.id.btn_reset);
		// With the right code, the stored hash changes to that of "new".
		await(() -> MD5Security.code("new", 16).equals(server.pwdmd5Of(PHONE)));

		LoginActivity login = openLogin("0");
		type(login, R.id.input_username_id, PHONE);
		type(login, R.id.input_pwd_id, "new");
		click(login, R.id.login_submit_id_new);
		// Getting a token proves that the new password logs in.
		await(() -> !SmartBabyApplication.getInstance().getToken().isEmpty());
	}
}
