/*
 * Logs in as USER, opens the account page from the menu and drives its dialogs for the nickname,
 * the password and the head picture. Each change is checked where it lands: the screen, the
 * remembered preferences and the test server. changePassword fills the dialog's three fields and
 * presses the positive button through press(). press() idles the main looper, so the button's
 * listener has run before any toast is read.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.view.CameraActivity;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account page, opened from the menu. */
public class UserInformationTest extends WatchTestCase {

	private static UserInformation openAccount() throws Exception {
		HomeActivity home = logIn(USER, "secret");
		click(home, R.id.rl_current_account);
		// The account page is the activity the menu row started, built from that intent.
		return startedNext(UserInformation.class);
	}

	private static void changePassword(UserInformation account, String old, String password, String again) {
		click(account, R.id.rl_change_password);
		AlertDialog dialog = dialog();
		type(dialog, R.id.et_old_password, old);
		type(dialog, R.id.et_new_password, password);
		type(dialog, R.id.et_affirmative_password, again);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aNewNicknameIsStoredShownAndRemembered() throws Exception {
		UserInformation account = openAccount();
		assertEquals(USER, text(account, R.id.tv_user_number));

		click(account, R.id.rl_nickname);
		AlertDialog dialog = dialog();
		type(dialog, R.id.et_nickname, "Dad");
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		// The nickname is remembered only after the change completes, not within the button press,
		// so that is awaited before the label and the server are checked.
		await(() -> "Dad".equals(PreferenceUtils.getRememberUserNickname(account)));
		assertEquals("Dad", text(account, R.id.tv_nickname));
		assertEquals("Dad", server.nicknameOf(USER));
	}

	@Test
	public void theRightOldPasswordChangesItAndTheNewOneLogsIn() throws Exception {
		UserInformation account = openAccount();
		changePassword(account, "secret", "new", "new");

		await(() -> "密码更改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server keeps the password in the MD5Security.code(..., 16) form, so the new password
		// is compared in that same form.
		assertEquals(MD5Security.code("new", 16), server.pwdmd5Of(USER));
		// The plain new password is remembered on the phone for the next automatic login.
		assertEquals("new", PreferenceUtils.getRememberPwd(account));
		// Clearing the token makes logIn's await depend on a fresh token from the new password; if
		// the old token were left, that await would pass at once.
		SmartBabyApplication.getInstance().setToken("");
		logIn(USER, "new");
	}

	@Test
	public void aWrongOldPasswordOrAMismatchIsRefused() throws Exception {
		UserInformation account = openAccount();

		changePassword(account, "wrong", "new", "new");
		// Both refusals are asserted right after the press with no wait, so they are decided on
		// the phone before any request.
		assertEquals("旧密码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		changePassword(account, "secret", "new", "other");
		assertEquals("新密码与确认密码不相同，请重新输入", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt changed the password stored on the server.
		assertEquals(MD5Security.code("secret", 16), server.pwdmd5Of(USER));
	}

	@Test
	public void aNewHeadPictureIsRememberedAndUploadedUnderTheUser() throws Exception {
		// Storage is reported as mounted before the camera is chosen from the head dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserInformation account = openAccount();
		click(account, R.id.rl_change_head);
		choose(dialog(), 0);
		ShadowActivity.IntentForResult camera = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		// The camera is reached through CameraActivity, started for a result with startCamera set
		// to true.
		assertTrue(camera.intent.getBooleanExtra("startCamera", false));

		byte[] picture = png(6, 6);
		String path = file("me.png", picture);
		// The result carries the path of a 6 by 6 picture written to the cache, as CameraActivity
		// would return it.
		shadowOf(account).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", path));

		assertEquals(path, PreferenceUtils.getRememberUserFilePath(account));
		await(() -> server.uploaded("userimg_" + USER + ".png") != null);
		// The upload is named userimg_ followed by the user's number and holds the picture byte
		// for byte.
		assertArrayEquals(picture, server.uploaded("userimg_" + USER + ".png"));
	}
}
