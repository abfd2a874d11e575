/*
 * Opens HomeActivity as after a login and checks three things: the menu slide, logout back to the
 * login screen and the two-press back exit. The exit test installs a SecurityManager whose
 * checkExit throws, so a System.exit call turns into a catchable SecurityException instead of
 * ending the JVM that runs the tests. The status passed to System.exit is then read back from the
 * exception's message.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends ServerTestCase {

	private HomeActivity home;

	@Before
	public void openHome() {
		// Remembered credentials and a non-empty token let the home screen open without passing
		// through the login form.
		PreferenceUtils.rememberUserInfo(SmartBabyApplication.getInstance(), "13800000001", "secret");
		SmartBabyApplication.getInstance().setToken("t");
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@Test
	public void theMenuOpensAndClosesFromTheCentrePage() {
		View centre = home.findViewById(R.id.center_frame);

		click(home, R.id.tv_main_settings);
		wait(1);
		// The centre page is moved right while the menu is open and is back at exactly 0 after the
		// second tap.
		assertTrue(centre.getTranslationX() > 0);

		click(home, R.id.tv_main_settings);
		wait(1);
		assertEquals(0f, centre.getTranslationX(), 0f);
	}

	@Test
	public void logoutGoesBackToTheLoginScreen() {
		click(home, R.id.exitAccount);

		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// Logout starts the login screen with flagRegister "0", empties the application's token
		// and finishes the home screen.
		assertEquals("0", intent.getStringExtra("flagRegister"));
		assertEquals("", SmartBabyApplication.getInstance().getToken());
		assertTrue(home.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出SmartBaby", ShadowToast.getTextOfLatestToast());
		// The first press only shows the toast and leaves the screen open; a second press within
		// two seconds is needed to leave.
		assertFalse(home.isFinishing());

		SecurityManager before = System.getSecurityManager();
		// checkPermission is overridden to allow everything, so installing the manager and
		// restoring the old one both pass; only checkExit throws, with the status in its message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("the app did not leave");
		} catch (SecurityException left) {
			// The message carries 0, the status the app passed to System.exit.
			assertEquals("exit 0", left.getMessage());
		} finally {
			// Restored in finally, so later tests run without the throwing manager even when an
			// assertion fails.
			System.setSecurityManager(before);
		}
		assertTrue(home.isFinishing());
	}
}
