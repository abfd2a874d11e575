/*
 * Builds ShutDownCommand and EditBabyDetailActivity directly, with no intent, as another screen
 * would start them. Each test first runs openChild, which makes the registered child the
 * application's current child. The test then checks what these screens read from that child and
 * what they write back to it or send to the server. The expected details are the ones
 * WatchTestCase registers for the watch.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.ShutDownCommand;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Screens nothing in the app starts: the host starts them by intent, for the child the menu picked. */
public class UnstartedScreensTest extends WatchTestCase {

	@Test
	public void shutDownCommandShutsTheWatchDownOnlyWhenTheChildAsksForIt() throws Exception {
		openChild();
		// This first build happens before the child's close flag is set, and it must send nothing.
		Robolectric.buildActivity(ShutDownCommand.class).setup();

		SmartBabyApplication.getInstance().getCurrentChild().setCloseDevice("true");
		// Only after setCloseDevice("true") does building the screen send the shutdown command.
		Robolectric.buildActivity(ShutDownCommand.class).setup();
		await(() -> "服务器返回成功".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one dev_shutdown is pending, which shows that the first build sent nothing.
		assertEquals(Collections.singletonList("dev_shutdown {}"), server.pendingCommands(WATCH));
	}

	@Test
	public void editBabyDetailShowsTheChildsDetails() throws Exception {
		openChild();
		EditBabyDetailActivity edit = Robolectric.buildActivity(EditBabyDetailActivity.class).setup().get();

		assertEquals("Lily", text(edit, R.id.et_device_setting_name_content));
		// Height, weight, birthday and grade are the values WatchTestCase registers; the checked
		// female button matches the registered "girl".
		assertEquals("110", text(edit, R.id.et_device_setting_height_content));
		assertEquals("20", text(edit, R.id.et_device_setting_weight_content));
		assertEquals("2019-01-01", text(edit, R.id.et_device_setting_birthday_content));
		assertEquals("1", text(edit, R.id.et_device_setting_grade_content));
		assertTrue(((RadioButton) edit.findViewById(R.id.rg_device_setting_female)).isChecked());
	}

	@Test
	public void editBabyDetailSavesTheEditsOnTheChild() throws Exception {
		openChild();
		EditBabyDetailActivity edit = Robolectric.buildActivity(EditBabyDetailActivity.class).setup().get();

		type(edit, R.id.et_device_setting_name_content, "Lucy");
		click(edit, R.id.et_device_setting_birthday_content);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 8 is September and the saved birthday reads
		// 2019-09-05.
		picker.updateDate(2019, 8, 5);
		// Calling onClick directly runs the dialog's positive action, which sets the birthday
		// field, without a shown button being tapped.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		click(edit, R.id.btn_save_device);
		// Saving writes the edits onto the current child object held by the application.
		assertEquals("Lucy", SmartBabyApplication.getInstance().getCurrentChild().getName());
		assertEquals("2019-09-05", SmartBabyApplication.getInstance().getCurrentChild().getBirthday());
	}
}
