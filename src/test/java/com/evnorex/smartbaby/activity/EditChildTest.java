/*
 * Checks the edit screen opened from the child's details: it is prefilled from the child, saving
 * writes the server, the local child row and the current child, and an empty name is refused. Each
 * test opens the detail screen, clicks an entry, takes the started AddDeviceSetting and awaits its
 * finishing as the sign that the save completed. storedChild re-reads the row so the checks see
 * the saved values.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.view.AddDeviceSetting;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditChildTest extends WatchTestCase {

	private static Child storedChild() throws Exception {
		return SmartBabyApplication.getInstance().getHelper().getChildDataDao().queryForId(WATCH);
	}

	@Test
	public void changedDetailsAreStoredOnTheServerAndTheChild() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.btn_change_information);
		AddDeviceSetting edit = startedNext(AddDeviceSetting.class);
		// The detail screen finishes as soon as it starts the edit screen.
		assertTrue(detail.isFinishing());

		assertEquals("Lily", text(edit, R.id.et_device_setting_name_content));
		assertEquals(MOBILE, text(edit, R.id.et_device_setting_mobile_content));
		assertEquals("110", text(edit, R.id.et_device_setting_height_content));
		assertEquals("2019-01-01", text(edit, R.id.et_device_setting_birthday_content));
		assertTrue(((RadioButton) edit.findViewById(R.id.rg_device_setting_female)).isChecked());
		type(edit, R.id.et_device_setting_name_content, "Lucy");
		// A cleared weight is stored as an empty string on both the server and the child, not
		// dropped.
		type(edit, R.id.et_device_setting_weight_content, "");
		click(edit, R.id.btn_save_device);

		await(edit::isFinishing);
		assertEquals("Lucy", server.watchDetail(WATCH, "name"));
		assertEquals("", server.watchDetail(WATCH, "weight"));
		// Untouched fields such as height and the serial are sent unchanged with the edit.
		assertEquals("110", server.watchDetail(WATCH, "height"));
		assertEquals("SN1", server.watchDetail(WATCH, "sn"));
		assertEquals("Lucy", storedChild().getName());
		assertEquals("", storedChild().getWeight());
		// The in-memory current child is updated as well as the stored row.
		assertEquals("Lucy", SmartBabyApplication.getInstance().getCurrentChild().getName());
	}

	@Test
	public void aMobileNumberWithALeadingZeroIsStoredAsTyped() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.btn_change_information);
		AddDeviceSetting edit = startedNext(AddDeviceSetting.class);

		// The number is kept as text, so the leading zero survives the save.
		type(edit, R.id.et_device_setting_mobile_content, "057188880000");
		click(edit, R.id.btn_save_device);
		await(edit::isFinishing);
		assertEquals("057188880000", server.watchDetail(WATCH, "mobile"));
	}

	@Test
	public void fromTheNicknameANameIsRequiredAndTheSerialStays() throws Exception {
		BabyDetailActivity detail = openChild();
		// Tapping the nickname opens the same edit screen.
		click(detail, R.id.tv_baby_nick);
		AddDeviceSetting edit = startedNext(AddDeviceSetting.class);

		type(edit, R.id.et_device_setting_name_content, "");
		click(edit, R.id.btn_save_device);
		// An empty name is refused with a toast, and the screen stays open for correction.
		assertEquals("姓名和电话不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		type(edit, R.id.et_device_setting_name_content, "Lucy");
		click(edit, R.id.btn_save_device);
		await(edit::isFinishing);
		assertEquals("Lucy", server.watchDetail(WATCH, "name"));
		// The serial is carried through unchanged when the name is fixed and saved.
		assertEquals("SN1", server.watchDetail(WATCH, "sn"));
	}
}
