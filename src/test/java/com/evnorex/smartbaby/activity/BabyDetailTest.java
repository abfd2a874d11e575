/*
 * Drives the child-detail screen under Robolectric against the test server from WatchTestCase,
 * checking that each row reads the watch's settings, validates what is typed and queues the
 * matching command for the watch. Each test opens the screen with openChild, optionally with a
 * home screen logged in as another group member, and acts through the click, dialog, type and
 * press helpers. It then awaits the asynchronous round trip before checking three things: the
 * server's stored settings, its pending command list for WATCH, and the child row in the local
 * database. A login without an argument may edit numbers and shut the watch down, while an added
 * member may not.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.im.contact.view.CameraActivity;
import com.evnorex.smartbaby.im.dataAccess.bean.RecentItem;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class BabyDetailTest extends WatchTestCase {

	private static SmartBabyApplication app() {
		return SmartBabyApplication.getInstance();
	}

	/**
	 * Queries the local child table by WATCH on every call, so awaits see the latest write; it
	 * returns null once the row is deleted, which the unbinding tests rely on.
	 */
	private static Child storedChild() throws Exception {
		return app().getHelper().getChildDataDao().queryForId(WATCH);
	}

	/**
	 * Returns the width of the shown head bitmap, or -1 when the head is not a BitmapDrawable.
	 * Tests pick picture widths (7, 9) that differ from the default head, so the width alone shows
	 * which picture arrived.
	 */
	private static int headWidth(Activity activity) {
		Drawable head = ((ImageView) activity.findViewById(R.id.iv_baby_head)).getDrawable();
		return head instanceof BitmapDrawable ? ((BitmapDrawable) head).getBitmap().getWidth() : -1;
	}

	@Test
	public void showsTheChildsNameAndTheHeadPictureFromTheServer() throws Exception {
		// The server serves a 7x5 picture under the child's head name, so a shown width of 7
		// proves it came from the server.
		server.putHead("userimg_" + WATCH + ".png", png(7, 5));
		BabyDetailActivity detail = openChild();

		assertEquals("Lily", text(detail, R.id.tv_baby_nick));
		// Volley's image loader hands a picture over 100 ms after it arrives
		await(() -> {
			// Lets time pass before each check, so the loader's delayed delivery can land.
			wait(1);
			return headWidth(detail) == 7;
		});
	}

	@Test
	public void aNewHeadPictureIsKeptOnTheChildAndUploaded() throws Exception {
		BabyDetailActivity detail = openChild();
		// Tapping the head opens a chooser; item 1 starts CameraActivity for a result with
		// startCamera false, the album path rather than the camera.
		click(detail, R.id.iv_baby_head);
		choose(dialog(), 1);
		ShadowActivity.IntentForResult album = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), album.intent.getComponent().getClassName());
		assertFalse(album.intent.getBooleanExtra("startCamera", true));

		byte[] picture = png(9, 9);
		String path = file("head.png", picture);
		// Hands the screen the written file's path under "filepath", as CameraActivity would on
		// success.
		shadowOf(detail).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", path));

		// The new picture is shown at once and its path is stored on the child, while the upload
		// runs in the background and is awaited before its bytes are compared.
		assertEquals(9, headWidth(detail));
		assertEquals(path, storedChild().getHeadPath());
		await(() -> server.uploaded("userimg_" + WATCH + ".png") != null);
		assertArrayEquals(picture, server.uploaded("userimg_" + WATCH + ".png"));
		// the child's screen shows the stored file from now on
		assertEquals(9, headWidth(Robolectric.buildActivity(BabyDetailActivity.class).setup().get()));
	}

	@Test
	public void aHeadPictureFileThatIsGoneLeavesTheDefaultHead() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no file decodes to null
		openChild();
		// Points the current child's head at a file that was never written, so decoding it yields
		// null.
		app().getCurrentChild().setHeadPath(new File(app().getCacheDir(), "gone.png").getAbsolutePath());

		// Building the screen must still finish setup; the nickname being filled in shows it did.
		BabyDetailActivity detail = Robolectric.buildActivity(BabyDetailActivity.class).setup().get();
		assertEquals("Lily", text(detail, R.id.tv_baby_nick));
	}

	@Test
	public void familyNumbersComeFromTheWatchAndTheManagerAddsOne() throws Exception {
		// The watch holds one family entry as a JSON array of mobile and name.
		server.putWatchSetting(WATCH, "familyphones", "[{\"mobile\":\"13800000001\",\"name\":\"Dad\"}]");
		BabyDetailActivity detail = openChild();
		// The screen fetches the numbers after opening; the dialog would be empty if opened before
		// they reach the child.
		await(() -> storedChild().getFamily() != null);

		click(detail, R.id.rl_guard_phone);
		AlertDialog numbers = dialog();
		assertEquals("13800000001", text(numbers, R.id.phone1));
		assertEquals("Dad", text(numbers, R.id.name1));
		type(numbers, R.id.phone2, "13800000002");
		type(numbers, R.id.name2, "Mum");
		press(numbers, DialogInterface.BUTTON_POSITIVE);

		// Entries keep their slot order: slot 1 from the watch, then the typed slot 2.
		String expected = "[{\"mobile\":\"13800000001\",\"name\":\"Dad\"},{\"mobile\":\"13800000002\",\"name\":\"Mum\"}]";
		await(() -> expected.equals(server.watchSetting(WATCH, "familyphones")));
		// Exactly one command is queued, its payload wrapping the same array under "familyphones".
		assertEquals(Collections.singletonList("familyphone_set {\"familyphones\":" + expected + "}"),
				server.pendingCommands(WATCH));
		await(() -> expected.equals(storedChild().getFamily()));
	}

	@Test
	public void familyNumbersNeedTheFirstPairAndNumbersOfDigits() throws Exception {
		BabyDetailActivity detail = openChild();
		await(() -> storedChild().getFamily() != null);

		click(detail, R.id.rl_guard_phone);
		// With slot 1 empty the save is refused with a toast, because the first pair is required.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("紧急联络人1信息不能为空,并且手机号码必须正确！", ShadowToast.getTextOfLatestToast());

		click(detail, R.id.rl_guard_phone);
		AlertDialog numbers = dialog();
		type(numbers, R.id.name1, "Dad");
		type(numbers, R.id.phone1, "13800000001");
		type(numbers, R.id.name3, "Gran");
		// A dash makes slot 3's number invalid, and the toast names slot 3, so every filled slot
		// is checked, not only the first.
		type(numbers, R.id.phone3, "1380-0000");
		press(numbers, DialogInterface.BUTTON_POSITIVE);
		assertEquals("紧急联络人3设置错误！", ShadowToast.getTextOfLatestToast());
		// Neither refused save queued a command.
		assertEquals(Collections.emptyList(), server.pendingCommands(WATCH));
	}

	@Test
	public void theWhitelistComesFromTheWatchAndIsSetOnIt() throws Exception {
		server.putWatchSetting(WATCH, "normalphones", "[{\"mobile\":\"13700000001\",\"name\":\"School\"}]");
		BabyDetailActivity detail = openChild();
		await(() -> storedChild().getNormalphones() != null);

		click(detail, R.id.rl_normal_phone);
		AlertDialog numbers = dialog();
		// The name from the watch is kept while only the mobile is retyped, so the expected entry
		// pairs the new number with the old name.
		assertEquals("School", text(numbers, R.id.name1));
		type(numbers, R.id.phone1, "13700000002");
		press(numbers, DialogInterface.BUTTON_POSITIVE);

		String expected = "[{\"mobile\":\"13700000002\",\"name\":\"School\"}]";
		await(() -> expected.equals(server.watchSetting(WATCH, "normalphones")));
		assertEquals(Collections.singletonList("normalphone_set {\"normalphones\":" + expected + "}"),
				server.pendingCommands(WATCH));
		await(() -> expected.equals(storedChild().getNormalphones()));
	}

	@Test
	public void theWorkModeShowsTheWatchsModeAndOnlyAnotherOneIsSent() throws Exception {
		// Mode 3 on the watch must select the spinner entry whose label is checked below.
		server.putWatchSetting(WATCH, "mode", "3");
		BabyDetailActivity detail = openChild();
		await(() -> "3".equals(storedChild().getWorkModel()));

		click(detail, R.id.rl_work_mode);
		AlertDialog modes = dialog();
		Spinner spinner = (Spinner) modes.findViewById(R.id.et_work_model);
		assertEquals("跟踪模式", spinner.getSelectedItem());
		// Confirming the unchanged mode sends nothing; the single command checked at the end
		// proves it.
		press(modes, DialogInterface.BUTTON_POSITIVE);

		click(detail, R.id.rl_work_mode);
		// The test keeps using the first dialog's spinner and dialog, which works because the
		// second click shows that same dialog again. Position 0 maps to mode 1.
		spinner.setSelection(0);
		press(modes, DialogInterface.BUTTON_POSITIVE);
		await(() -> "1".equals(storedChild().getWorkModel()));
		// Only the changed mode was sent, with the mode as a bare number.
		assertEquals(Collections.singletonList("workmode_set {\"mode\":1}"), server.pendingCommands(WATCH));
		assertEquals("1", server.watchSetting(WATCH, "mode"));
	}

	@Test
	public void theManagerShutsTheWatchDownAfterConfirming() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.rl_shutdown_device);
		// Shutdown happens only after the confirm dialog's positive button; the toast is awaited
		// because the command goes out asynchronously.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		await(() -> "晓宝贝关机命令执行成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Collections.singletonList("dev_switch {\"action\":0}"), server.pendingCommands(WATCH));
	}

	@Test
	public void aMemberWhoIsNotTheManagerOnlySeesTheNumbersAndCannotShutDown() throws Exception {
		// The server stores the member's password as its 16-character MD5 code, while logIn takes
		// the plain password.
		server.registerUser("13800000002", MD5Security.code("x", 16));
		server.addGroupMember(groupId, "13800000002");
		server.putWatchSetting(WATCH, "familyphones", "[{\"mobile\":\"13800000001\",\"name\":\"Dad\"}]");
		// Opens the child from a home screen logged in as that member rather than the manager.
		BabyDetailActivity detail = openChild(logIn("13800000002", "x"));
		await(() -> storedChild().getFamily() != null);

		click(detail, R.id.rl_guard_phone);
		// The member gets a warning toast, yet the dialog still opens read-only: numbers are shown
		// but the fields are disabled.
		assertEquals("紧急联络人号码需要管理员权限才能修改!", ShadowToast.getTextOfLatestToast());
		AlertDialog numbers = dialog();
		assertEquals("Dad", text(numbers, R.id.name1));
		assertFalse(numbers.findViewById(R.id.phone2).isEnabled());
		// Pressing OK as a member sends nothing, as the empty command list at the end confirms.
		press(numbers, DialogInterface.BUTTON_POSITIVE);

		click(detail, R.id.rl_shutdown_device);
		// For a member, shutdown shows an explanatory message instead of a confirm dialog.
		assertEquals("非管理员用户，无法开启开关硬件功能！", shadowOf(dialog()).getMessage().toString());
		assertEquals(Collections.emptyList(), server.pendingCommands(WATCH));
	}

	@Test
	public void unbindingDropsTheFamilyGroupTheChildAndTheRecentChat() throws Exception {
		// Logs in explicitly to keep the home screen, which is resumed at the end.
		HomeActivity home = logIn(USER, "secret");
		BabyDetailActivity detail = openChild(home);
		// Seeds a recent chat for the group so its removal can be checked.
		app().getRecentDB().saveRecent(new RecentItem(groupId, USER, 0, "Lily", "hi", 1, 1L, 1));

		click(detail, R.id.rl_remove_binding);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		// The screen finishes only after the unbinding has succeeded.
		await(detail::isFinishing);
		assertEquals("解绑成功。", ShadowToast.getTextOfLatestToast());
		// Unbinding clears the watch's groups on the server, the local group table, the child row
		// and the user's recent chats.
		assertEquals(Collections.emptyList(), server.groupsOf(WATCH));
		assertTrue(app().getHelper().getGroupDataDao().queryForAll().isEmpty());
		assertNull(storedChild());
		assertTrue(app().getRecentDB().getRecentList(USER).isEmpty());

		// back on the home screen, which loads the groups and children again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		// Gives the resumed home screen time to reload; its child list must then be empty.
		runFor(1000);
		assertEquals(0, ((ListView) home.findViewById(R.id.lv_babys)).getAdapter().getCount());
	}

	@Test
	public void aMemberWhoUnbindsLeavesTheGroupAndTheWatchStaysWithTheManager() throws Exception {
		server.registerUser("13800000002", MD5Security.code("x", 16));
		server.addGroupMember(groupId, "13800000002");
		BabyDetailActivity detail = openChild(logIn("13800000002", "x"));

		click(detail, R.id.rl_remove_binding);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		await(detail::isFinishing);
		// Only the member leaves: the group keeps the manager and the watch, in that order.
		assertEquals(Arrays.asList(USER, WATCH), server.groupMembers(groupId));
		// The member's own local child row is still dropped.
		assertNull(storedChild());
	}

	@Test
	public void theAlarmIsSetOnTheWatchAtThePickedTime() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.ll_alarm_setting);
		AlertDialog picker = dialog();
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(2030, 5, 1);
		((TimePicker) picker.findViewById(R.id.timepicker)).setCurrentHour(7);
		((TimePicker) picker.findViewById(R.id.timepicker)).setCurrentMinute(30);
		press(picker, DialogInterface.BUTTON_POSITIVE);

		await(() -> "闹钟设置成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Seconds are always sent as 0, and the date and time fields go nested under "time".
		assertEquals(Collections.singletonList(
				"alarm_set {\"time\":{\"year\":2030,\"month\":6,\"day\":1,\"hour\":7,\"minute\":30,\"sec\":0}}"),
				server.pendingCommands(WATCH));
	}

	@Test
	public void remoteListeningByPhoneCallsTheUser() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.ll_monitor_setting);
		// Item 1 picks listening by phone call, so the command carries type 1 and the user's
		// number, unquoted, as "call".
		choose(dialog(), 1);

		await(() -> "监听设置成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Collections.singletonList("dev_monitor {\"type\":1,\"call\":" + USER + "}"),
				server.pendingCommands(WATCH));
	}

	@Test
	public void theStepGoalComesFromTheWatchAndANewOneIsSetOnIt() throws Exception {
		server.putWatchSetting(WATCH, "steps", "5000");
		BabyDetailActivity detail = openChild();
		// The goal read from the watch is stored in preferences under WATCH before the dialog
		// shows it.
		await(() -> PreferenceUtils.getStepsNum(app(), WATCH) == 5000);

		click(detail, R.id.ll_pedometer_mode);
		AlertDialog goal = dialog();
		// The goal dialog's whole view is the EditText itself.
		EditText steps = (EditText) shadowOf(goal).getView();
		assertEquals("5000", steps.getText().toString());
		steps.setText("8000");
		press(goal, DialogInterface.BUTTON_POSITIVE);

		await(() -> PreferenceUtils.getStepsNum(app(), WATCH) == 8000);
		assertEquals(Collections.singletonList("steps_target {\"steps\":8000}"), server.pendingCommands(WATCH));
		assertEquals("8000", server.watchSetting(WATCH, "steps"));
	}

	@Test
	public void aStepGoalThatIsNoNumberOrOutOfRangeIsRefused() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.ll_pedometer_mode);
		AlertDialog goal = dialog();
		EditText steps = (EditText) shadowOf(goal).getView();
		// With no goal on the watch the field shows 100.
		assertEquals("100", steps.getText().toString());

		// Non-numeric text is refused with a format toast.
		steps.setText("many");
		press(goal, DialogInterface.BUTTON_POSITIVE);
		assertEquals("计步格式设置错误！", ShadowToast.getTextOfLatestToast());

		click(detail, R.id.ll_pedometer_mode);
		// The same EditText is reused because the dialog is shown again; 65536 is one past the
		// 65535 limit, so it gets the range toast.
		steps.setText("65536");
		press(goal, DialogInterface.BUTTON_POSITIVE);
		assertEquals("计步数不能小于0步或大于65535步！", ShadowToast.getTextOfLatestToast());
		// Neither refused goal queued a command.
		assertEquals(Collections.emptyList(), server.pendingCommands(WATCH));
	}

	@Test
	public void refreshAsksTheWatchForItsSteps() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.tv_baby_sign_refresh);

		// Refresh queues a steps query with an empty payload.
		await(() -> server.pendingCommands(WATCH).equals(Collections.singletonList("steps_query {}")));
	}

	@Test
	public void callDialsTheWatchsMobile() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.btn_call_baby);

		// The button opens the dialer with the watch's number filled in rather than placing the
		// call.
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + MOBILE, dial.getDataString());
	}

	@Test
	public void theQRCodeScreenShowsTheChildsCode() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.rl_QRcode);
		// startedNext builds the QR screen from the intent the detail screen started.
		BabyQRcode qr = startedNext(BabyQRcode.class);

		assertEquals("IMEI号：" + IMEI, text(qr, R.id.baby_IMEI));
		assertEquals("IMSI号：" + IMSI, text(qr, R.id.baby_IMSI));
		assertEquals("SN号：SN1", text(qr, R.id.baby_SN));
		// Reads the QR image's pixels and decodes them with ZXing; the code's text is the IMEI
		// followed directly by the IMSI.
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_baby_QRcode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		LuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		assertEquals(IMEI + IMSI, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}
}
