/*
 * Keeps a BLE link to the current child's watch and turns GATT callbacks into status text for a
 * bound screen. The caller sets a mode, then calls initialize, which opens the GATT connection;
 * mGattCallback then drives the rest. In follow mode a main-thread Runnable polls RSSI every two
 * seconds and each reading becomes a distance. In find mode service discovery leads to one
 * alert-level write. report posts every result to the main-thread Handler, and deliver picks the
 * follow or find listener by mode; close stops polling and releases the GATT.
 */
package com.evnorex.smartbaby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evnorex.smartbaby.activity.HomeActivity;
import com.evnorex.smartbaby.im.push.Notifier;

import java.util.UUID;

/**
 * 手表的蓝牙4.0（BLE）服务，由宝贝详情页绑定。
 * <p>
 * 模式 0 空闲；1 跟随：连上当前宝贝的手表，定时读信号强度换算距离，走远或断开时提醒；
 * 2 查找：连上手表，写即时提醒服务的提醒级别，让手表响铃。
 * 先 setMode 再 initialize；setMode(0) 断开连接。
 */
public class DeviceBLEService extends Service {

	// 跟随提醒的通知id，与 Notifier.flagFollowID 相同
	private static final int FOLLOW_NOTIFY_ID = 20202;
	/**
	 * Channel id for the follow alert; outOfRange registers it with high importance before every
	 * post on Android 8 and later.
	 */
	private static final String FOLLOW_CHANNEL_ID = "follow";

	// 即时提醒服务(0x1802)及其提醒级别特征(0x2A06)；级别2为高级提醒
	private static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	private static final byte HIGH_ALERT = 2;

	// 读信号强度的间隔（毫秒）
	private static final long RSSI_PERIOD = 2000;
	// 1米处的信号强度（dBm），用来换算距离
	private static final int RSSI_AT_ONE_METER = -59;
	// 超过这个距离（米）算走远
	private static final double MAX_DISTANCE = 10;

	// 按钮的默认文字，停止时还原
	private static final String LABEL_IDLE = "跟随";

	/**
	 * Returned from every onBind, so all binders give the same service instance.
	 */
	private final IBinder mBinder = new FollowBinder();
	/**
	 * Main-looper Handler: it runs the RSSI poll and every listener call, so listeners always run
	 * on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by initialize; only close sets it back to null, and mReadRssi stops polling when it
	 * finds it null.
	 */
	private BluetoothGatt mBluetoothGatt;

	// 0 空闲，1 跟随，2 查找
	private volatile int mMode = 0;
	// 已经提醒过走远，回到范围内前不再提醒
	private boolean mOutOfRange = false;

	/**
	 * One listener of each kind; deliver drops text for a mode whose listener is null.
	 */
	private FollowListener mFollowListener;
	private FoundListener mFoundListener;

	/**
	 * Handed out by onBind so a bound screen can call getService, then setMode, set its listeners
	 * and call initialize directly.
	 */
	public class FollowBinder extends Binder {
		public DeviceBLEService getService() {
			return DeviceBLEService.this;
		}
	}

	public interface FollowListener {
		void onFollowUpdate(String text);

		void onFollowFailer(String text);
	}

	public interface FoundListener {
		void onFoundUpdate(String text);

		void onFoundFailer(String text);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// close runs first so polling stops and the GATT is released before the service goes away.
		close();
		super.onDestroy();
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Only mode 0 acts here; any other mode is just stored and takes effect at the next initialize
	 * and in the callbacks that read mMode.
	 */
	public void setMode(int mode) {
		// Kept so the idle label reaches the listener of the mode being left: leaving follow (1)
		// calls onFollowUpdate("跟随"), leaving find (2) calls onFoundUpdate with the same label.
		int oldMode = mMode;
		mMode = mode;
		if (mode == 0) {
			close();
			// 调用方随后就清掉监听者，所以直接交给它
			deliver(oldMode, LABEL_IDLE, false);
		}
	}

	public void setFollowListener(FollowListener listener) {
		mFollowListener = listener;
	}

	public void setFoundListener(FoundListener listener) {
		mFoundListener = listener;
	}

	/**
	 * 取蓝牙适配器，按当前模式连接当前宝贝的手表。
	 *
	 * @return false 手机没有蓝牙、蓝牙没打开或手表没有有效的蓝牙地址
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		}
		mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
		// Each failed check is reported as a failure to the current mode's listener, and no
		// connection is attempted.
		if (mBluetoothAdapter == null) {
			report(mMode, "本手机不支持蓝牙", true);
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			report(mMode, "请先打开手机蓝牙", true);
			return false;
		}
		// Read at call time, so the child must be selected before initialize.
		String mac = SmartBabyApplication.getInstance().getCurrentChild().getBleMac();
		if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
			report(mMode, "手表的蓝牙地址无效", true);
			return false;
		}
		// autoConnect false asks for a direct connection; true here only means connecting began,
		// the outcome arrives in mGattCallback.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(mac).connectGatt(this, false, mGattCallback);
		return true;
	}

	/**
	 * 取消跟随提醒；Notifier 的警报铃声和振动也一起停止。
	 */
	public static void cancelFollowNotify() {
		// Static, so a screen can clear the follow alert without binding to the service.
		NotificationManager manager = (NotificationManager) SmartBabyApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(FOLLOW_NOTIFY_ID);
		Notifier.cancelFollowNotify();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (mMode == 1) {
					// Removing first keeps a reconnect from starting a second polling loop beside
					// one still queued.
					mHandler.removeCallbacks(mReadRssi);
					mHandler.post(mReadRssi);
				} else if (mMode == 2) {
					// A false return means discovery never started, so no onServicesDiscovered
					// will follow.
					if (!gatt.discoverServices()) {
						report(2, "查找失败", true);
					}
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (mMode == 1) {
					// Polling pauses while disconnected and restarts through the STATE_CONNECTED
					// branch once the reconnect below succeeds.
					mHandler.removeCallbacks(mReadRssi);
					outOfRange("与手表的蓝牙连接已断开");
					// 手表回到范围内时重新连上，继续跟随
					gatt.connect();
				} else if (mMode == 2) {
					report(2, "与手表的蓝牙连接已断开", true);
				}
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (mMode != 1 || status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// Log-distance estimate with exponent 2: rssi -79 gives 10^((-59+79)/20) = 10 m, not
			// above MAX_DISTANCE; rssi -80 gives about 11.22 m, shown as 11.2 after rounding to
			// one decimal.
			double distance = Math.pow(10, (RSSI_AT_ONE_METER - rssi) / 20.0);
			report(1, "距离约" + Math.round(distance * 10) / 10.0 + "米", false);
			if (distance > MAX_DISTANCE) {
				// Fires once per excursion; a disconnect also sets mOutOfRange, so readings still
				// too far after a reconnect raise no second alert.
				if (!mOutOfRange) {
					outOfRange("宝贝已超出跟随范围");
				}
			} else {
				// Coming back within range rearms the alert.
				mOutOfRange = false;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Discovery can finish after the mode changed; the write is skipped then.
			if (mMode != 2) {
				return;
			}
			BluetoothGattService service = gatt.getService(IMMEDIATE_ALERT_SERVICE);
			BluetoothGattCharacteristic alertLevel = service == null ? null : service.getCharacteristic(ALERT_LEVEL);
			// A failed discovery, a missing service and a missing characteristic all give the same
			// message.
			if (status != BluetoothGatt.GATT_SUCCESS || alertLevel == null) {
				report(2, "手表不支持查找", true);
				return;
			}
			alertLevel.setValue(new byte[] { HIGH_ALERT });
			if (!gatt.writeCharacteristic(alertLevel)) {
				report(2, "查找失败", true);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only the alert-level write made in find mode is reported.
			if (mMode != 2 || !ALERT_LEVEL.equals(characteristic.getUuid())) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				report(2, "手表正在响铃", false);
			} else {
				report(2, "查找失败", true);
			}
		}
	};

	// 跟随时定时读信号强度
	private final Runnable mReadRssi = new Runnable() {
		@Override
		public void run() {
			// Each run reads once and schedules the next run RSSI_PERIOD later; the answer arrives
			// in onReadRemoteRssi.
			if (mMode == 1 && mBluetoothGatt != null) {
				mBluetoothGatt.readRemoteRssi();
				mHandler.postDelayed(this, RSSI_PERIOD);
			}
		}
	};

	// 走远或断开：告诉页面，并发一条跟随提醒
	private void outOfRange(String text) {
		mOutOfRange = true;
		report(1, text, true);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(FOLLOW_CHANNEL_ID, "跟随提醒",
					NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(this, FOLLOW_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// 点开回到首页，首页会取消这条提醒
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code FOLLOW_NOTIFY_ID with FLAG_CANCEL_CURRENT replaces any earlier pending
		// intent for this alert.
		PendingIntent contentIntent = PendingIntent.getActivity(this, FOLLOW_NOTIFY_ID, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(text)
				.setContentTitle("跟随提醒")
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		// The same id each time, so a new alert replaces the previous one instead of stacking.
		manager.notify(FOLLOW_NOTIFY_ID, builder.build());
	}

	// 蓝牙回调不在主线程：转到主线程再交给监听者
	private void report(final int mode, final String text, final boolean failed) {
		// The arguments are captured, so the mode of the event, not the mode at delivery time,
		// chooses the listener.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(mode, text, failed);
			}
		});
	}

	// 把文字交给该模式的监听者
	private void deliver(int mode, String text, boolean failed) {
		if (mode == 1 && mFollowListener != null) {
			if (failed) {
				mFollowListener.onFollowFailer(text);
			} else {
				mFollowListener.onFollowUpdate(text);
			}
		} else if (mode == 2 && mFoundListener != null) {
			if (failed) {
				mFoundListener.onFoundFailer(text);
			} else {
				mFoundListener.onFoundUpdate(text);
			}
		}
	}

	private void close() {
		// Polling stops even when no GATT is open, and mOutOfRange is cleared so the next follow
		// session can alert again.
		mHandler.removeCallbacks(mReadRssi);
		mOutOfRange = false;
		if (mBluetoothGatt != null) {
			// disconnect then close; clearing the field makes mReadRssi and a later close find
			// nothing to use.
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
}
