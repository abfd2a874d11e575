/*
 * Base for tests that need a logged-in user with one bound watch. Before each test it registers
 * the user with the MD5Security form of "secret" and registers the watch with its child's details.
 * It then binds the two and keeps the returned group id. The helpers go through the real screens:
 * logIn fills the login form and returns the home screen once the token is set and the menu lists
 * a child, and openChild taps the first child. The dialog helpers tap an item or button and then
 * idle the main looper. png and file make picture files for camera or album results.
 */
package com.evnorex.smartbaby.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.util.MD5Security;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A user whose account has one watch bound on the server's side (the user is the family group's manager);
 * the tests log in and reach the child's screen as the user does.
 */
public abstract class WatchTestCase extends ServerTestCase {

	/**
	 * These numbers are what the tests assert on screens and use in server queries; WATCH is the
	 * key under which the server keeps orders and commands for the watch.
	 */
	protected static final String USER = "13800000001";
	protected static final String WATCH = "13900000009";
	protected static final String MOBILE = "13900000010";
	protected static final String IMEI = "860000000000001";
	protected static final String IMSI = "460000000000001";

	/** the family group the bind made */
	protected String groupId;

	@Before
	public void bindAWatch() throws Exception {
		server.registerUser(USER, MD5Security.code("secret", 16));
		// The registered name, sex, birthday, height, weight and grade are the values the child
		// screens are expected to show.
		server.registerWatch(WATCH, IMEI, IMSI, "SN1", "AA:BB:CC:DD:EE:FF", "Lily", "girl", "2019-01-01", "110",
				"20", "1", MOBILE);
		// The bind returns the id of the family group it made, kept for tests that ask the server
		// about that group.
		groupId = server.bindWatch(WATCH, USER);
	}

	/** Logs in on the login screen; returns the home screen it opens, once the menu lists the children. */
	protected static HomeActivity logIn(String user, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("flagRegister", "0")).setup().get();
		type(login, R.id.input_username_id, user);
		type(login, R.id.input_pwd_id, password);
		click(login, R.id.login_submit_id_new);
		// The application's token is set only when the server accepts the login, so an empty token
		// means the login has not finished yet.
		await(() -> !SmartBabyApplication.getInstance().getToken().isEmpty());
		wait(1);
		HomeActivity home = startedNext(HomeActivity.class);
		ListView children = (ListView) home.findViewById(R.id.lv_babys);
		// The menu's children load after the home screen opens; openChild taps item 0, so it
		// depends on this wait having seen at least one child.
		await(() -> children.getAdapter().getCount() > 0);
		return home;
	}

	/** Logs in as USER and opens the child from the menu's list. */
	protected static BabyDetailActivity openChild() throws Exception {
		return openChild(logIn(USER, "secret"));
	}

	/** Opens the menu's first child. */
	protected static BabyDetailActivity openChild(HomeActivity home) {
		ListView children = (ListView) home.findViewById(R.id.lv_babys);
		// getView builds item 0's row so the click has a view to pass; the position and the id are
		// both 0.
		children.performItemClick(children.getAdapter().getView(0, null, children), 0, 0);
		return startedNext(BabyDetailActivity.class);
	}

	/** The dialog the app showed last. */
	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a button of a dialog (DialogInterface.BUTTON_POSITIVE, ...) and lets its listener run. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs what the listener posted to the main thread, so the caller can check the
		// outcome straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an item of a list dialog and lets its listener run. */
	protected static void choose(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		// clickOnItem fires the list dialog's item listener, and the idle then lets its follow-up
		// work run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A PNG picture of the given size, as a camera or the album would give it. */
	protected static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new BufferedImage starts with every pixel 0, so the picture is all black; only its
		// size matters to the tests that use it.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Writes the bytes to a new file in the app's cache; returns its path. */
	protected static String file(String name, byte[] bytes) throws Exception {
		// Files go in the application's cache directory; writing again under the same name
		// replaces the earlier contents.
		File file = new File(SmartBabyApplication.getInstance().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file.getAbsolutePath();
	}
}
