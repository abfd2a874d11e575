/*
 * Drives the child screen's follow button and its two-item dialog against Robolectric's Bluetooth
 * shadows, which act as the phone's adapter and the watch. The setup declares Bluetooth LE support
 * and routes binds to DeviceBLEService to a service built in this process. Each test then reads
 * toasts and the button's text. watch() picks the newest GATT connection to the watch's address.
 * So the app must open a mode's connection before the test sets that connection's RSSI, services
 * or connection state.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evnorex.smartbaby.DeviceBLEService;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.SmartBabyApplication;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Follow and find over Bluetooth LE; Robolectric's Bluetooth shadows are the phone's adapter and the watch. */
public class FollowTest extends WatchTestCase {

	/**
	 * The watch's Bluetooth address; watch() looks the remote device up by it, so it must equal
	 * the address WatchTestCase registers for the watch on the server.
	 */
	private static final String MAC = "AA:BB:CC:DD:EE:FF";

	@Before
	public void aPhoneWithBluetoothLE() {
		SmartBabyApplication app = SmartBabyApplication.getInstance();
		// Marks Bluetooth LE as present on the shadow package manager before any screen of the
		// test is built.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		DeviceBLEService service = Robolectric.setupService(DeviceBLEService.class);
		// Makes a bindService call for DeviceBLEService receive the binder of the service just set
		// up, so the app talks to a real instance inside the test.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceBLEService.class),
				service.onBind(null));
	}

	/** The watch's connection the service opened last. */
	private static BluetoothGatt watch() {
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
		// Takes the last connection, so that when find mode connects after follow mode the test
		// reaches the newer connection rather than the first one.
		return gatts.get(gatts.size() - 1);
	}

	private static String button(BabyDetailActivity detail) {
		return text(detail, R.id.btn_open_follow);
	}

	@Test
	public void followShowsTheDistanceAndFindRingsTheWatch() throws Exception {
		// Turns the shadow adapter on before the child screen opens.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BabyDetailActivity detail = openChild();

		click(detail, R.id.btn_open_follow);
		// Item 0 of the dialog starts follow mode; item 1, chosen further down, starts find mode.
		choose(dialog(), 0);
		assertEquals("跟随模式启动中,请稍后....", ShadowToast.getTextOfLatestToast());
		// The RSSI is set before the connection is reported, so the app sees a reading of -79 once
		// connected; the expected button text is what the app shows for that reading.
		shadowOf(watch()).setRssi(-79);
		shadowOf(watch()).notifyConnection(MAC);
		// Runs the work the connection callback posted to the main thread, so the button's text is
		// updated before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("距离约10.0米", button(detail));

		click(detail, R.id.btn_open_follow);
		choose(dialog(), 1);
		assertEquals("查找模式启动中,请稍后....", ShadowToast.getTextOfLatestToast());
		// A primary service with one writable characteristic, added before the connection is
		// reported so it is there when the app discovers the watch's services.
		BluetoothGattService alert = new BluetoothGattService(UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		alert.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(watch()).addDiscoverableService(alert);
		shadowOf(watch()).notifyConnection(MAC);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("手表正在响铃", button(detail));
	}

	@Test
	public void withoutABluetoothAdapterFollowToastsIt() throws Exception {
		// With no adapter, choosing follow mode ends at the unsupported-Bluetooth toast and
		// reaches no connection.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BabyDetailActivity detail = openChild();

		click(detail, R.id.btn_open_follow);
		choose(dialog(), 0);
		assertEquals("本手机不支持蓝牙", ShadowToast.getTextOfLatestToast());
	}
}
