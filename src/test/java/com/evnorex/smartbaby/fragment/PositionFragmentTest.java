/*
 * Tests the home screen's PositionFragment with a real HomeActivity, the test server, the AMap 2D
 * map and Robolectric's main looper. The setup clears the fragment's static singleton by
 * reflection and registers and binds one watch. It also remembers the user, stores the child in
 * the local database and builds the home screen. Tests feed the server position reports and tap
 * the child's head in the page's list. They read results back from the map's on-screen markers,
 * found by title, from the place and time labels and from the replay seek bar. step() advances the
 * looper's clock to drive the replay's timers.
 */
package com.evnorex.smartbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.activity.HomeActivity;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.MD5Security;
import com.evnorex.smartbaby.util.PreferenceUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen's position page: the child's place, the day's track, sharing, own location, the push. */
public class PositionFragmentTest extends ServerTestCase {

	private static final String USER = "13800000001";
	private static final String WATCH = "13900000009";

	/**
	 * Kept so that a test can take the activity through pause, stop and destroy.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void openHome() throws Exception {
		// The page is a static singleton, dropped only when its home screen is destroyed; Robolectric keeps
		// app statics from test to test and other tests leave their home screens alive, so each test starts
		// with a new page as a new process would.
		Field single = PositionFragment.class.getDeclaredField("fragment");
		single.setAccessible(true);
		// The field is static, so null is passed as the instance when it is set.
		single.set(null, null);

		server.registerUser(USER, MD5Security.code("secret", 16));
		server.registerWatch(WATCH, "860000000000001", "460000000000001", "SN1", "AA:BB:CC:DD:EE:FF", "Lily",
				"girl", "2019-01-01", "110", "20", "1", WATCH);
		server.bindWatch(WATCH, USER);
		SmartBabyApplication app = SmartBabyApplication.getInstance();
		PreferenceUtils.rememberUserInfo(app, USER, "secret");
		app.setToken("t");
		// the child as an earlier login stored it
		Child lily = new Child();
		// The child's phone is the watch's number, which is also its database id:
		// deleteById(WATCH) and queryForId(WATCH) below find the child by it.
		lily.setPhone(WATCH);
		lily.setName("Lily");
		app.getHelper().getChildDataDao().create(lily);

		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
	}

	@Test
	public void tappingTheChildShowsItsReportedPlaceAddressAndTime() throws Exception {
		// Ten minutes ago, in Unix seconds, the unit the server's reports take.
		long time = System.currentTimeMillis() / 1000 - 600;
		server.reportPosition(WATCH, 30.5, 114.3, time);
		answerAddress("湖北省武汉市江岸区");

		tapChild();
		// the geocoder answers on its own thread
		await(() -> !text(R.id.placeText).isEmpty());

		assertEquals("定位信息：湖北省武汉市江岸区附近", text(R.id.placeText));
		// The report time is multiplied back to milliseconds and formatted to the minute in the
		// default time zone, as the label shows it.
		assertEquals("上次定位：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time * 1000)),
				text(R.id.timeText));
		// the page shifts the report by (0.0001, 0.00003) onto the map
		assertAt(new LatLng(30.5001, 114.30003), marker("Lily"));
		// The camera is centred on the same shifted point as the marker.
		assertAt(new LatLng(30.5001, 114.30003), map().getCameraPosition().target);
	}

	@Test
	public void withoutAReportTheCornerPictureLocatesTheFirstChildAsNoData() throws Exception {
		// Before any tap, the corner picture picks the first child; with no report, both labels
		// show that child's no-data line and no marker is drawn.
		click(home, R.id.iv_baby_first_location);
		await(() -> text(R.id.placeText).length() > 0);

		assertEquals("Lily 无定位数据", text(R.id.placeText));
		assertEquals("Lily 无定位数据", text(R.id.timeText));
		assertTrue(map().getMapScreenMarkers().isEmpty());
	}

	@Test
	public void aDayWithReportsDrawsItsTrackAndReplaysIt() throws Exception {
		long midnight = startOfToday();
		// A report one minute before midnight belongs to yesterday, so it must not join today's
		// track; the seek bar's max of 3 counts only replayToday's three reports.
		server.reportPosition(WATCH, 30.6, 114.4, midnight - 60); // yesterday
		SeekBar seekBar = replayToday(midnight);
		assertEquals(View.VISIBLE, home.findViewById(R.id.playBox).getVisibility());
		// the first step came while the box slid in (Robolectric runs the 0.5 s animation through)
		assertEquals(1, seekBar.getProgress());
		// The start and current markers sit on the first point; the end marker appears only when
		// the replay reaches the last point.
		assertAt(new LatLng(30.5, 114.3), marker("起点"));
		assertAt(new LatLng(30.5, 114.3), marker("当前"));
		assertNull(marker("终点"));

		click(home, R.id.btnPlay); // pause
		step(2000);
		// While paused, two seconds of looper time move nothing.
		assertEquals(1, seekBar.getProgress());
		click(home, R.id.btnPlay); // play on
		step(100);
		step(500);
		// After resuming, 100 ms and then 500 ms take the progress from 1 to 3, so both remaining
		// steps run within that 600 ms.
		assertEquals(3, seekBar.getProgress());
		assertAt(new LatLng(30.501, 114.301), marker("当前"));
		// At the last point the current and end markers coincide.
		assertAt(new LatLng(30.501, 114.301), marker("终点"));

		seekBar.setProgress(2); // dragged back
		// setProgress moves the current marker to point 2 at once, without the clock advancing.
		assertAt(new LatLng(30.5005, 114.3005), marker("当前"));
	}

	@Test
	public void aReplayStartsAgainFromTheFirstPoint() throws Exception {
		long midnight = startOfToday();
		server.reportPosition(WATCH, 30.5, 114.3, midnight + 60);
		server.reportPosition(WATCH, 30.5005, 114.3005, midnight + 120);
		tapChild();
		openToday();
		SeekBar seekBar = (SeekBar) home.findViewById(R.id.seekBar);
		await(() -> seekBar.getMax() == 2);
		// 1.5 s of looper time plays the two-point track to its end, progress 2.
		step(1500); // played to the end
		assertEquals(2, seekBar.getProgress());

		click(home, R.id.btnPlay); // play once more
		step(100);
		// Pressing play at the end starts over: after 100 ms the progress is back at 1, the first
		// point.
		assertEquals(1, seekBar.getProgress());

		step(1500);
		server.reportPosition(WATCH, 30.501, 114.301, midnight + 180);
		openToday(); // the day again, with its new report
		await(() -> seekBar.getMax() == 3);
		// Reopening the day, now with three reports, starts its replay from the first step again
		// rather than from where the last replay ended.
		assertEquals(1, seekBar.getProgress());
	}

	@Test
	public void tappingTheChildWhileTheTrackReplaysShowsItsPlace() throws Exception {
		replayToday(startOfToday());

		tapChild(); // while the replay runs
		// Tapping the child ends the replay; once the box has slid out it is gone, and the marker
		// shows the child's latest report.
		step(1500);
		assertEquals(View.GONE, home.findViewById(R.id.playBox).getVisibility());
		// 30.501 + 0.0001 and 114.301 + 0.00003 give 30.5011 and 114.30103: the last of today's
		// reports, with the same shift as a single tap.
		assertAt(new LatLng(30.5011, 114.30103), marker("Lily"));
	}

	@Test
	public void theCalendarAsksForAChildFirstAndSaysWhenADayHasNoTrack() throws Exception {
		openToday();
		// With no child chosen yet, the calendar only asks for one.
		awaitAlert("请选择一个宝贝");

		tapChild();
		openToday();
		// After a tap, a day with no reports brings the no-track alert, and the title keeps its
		// text.
		awaitAlert("当天无轨迹数据");
		assertEquals("当前位置/历史轨迹", text(R.id.title_text_id));
	}

	@Test
	public void theInfoWindowSharesTheChildsPosition() throws Exception {
		server.reportPosition(WATCH, 30.5, 114.3, System.currentTimeMillis() / 1000);
		tapChild();
		MapView mapView = (MapView) home.findViewById(R.id.map);
		// The marker's map point is turned into screen pixels so it can be tapped.
		Point at = map().getProjection().toScreenLocation(marker("Lily").getPosition());
		at.offset(0, -10); // the picture stands above its point

		tap(mapView, at);
		// The info window's share button is looked up under the map view, where the window is
		// drawn.
		mapView.findViewById(R.id.bt_sharePosition).performClick();

		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The share goes through a chooser, and the send intent is the chooser's EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Matcher location = Pattern.compile("location=([0-9.]+),([0-9.]+)&")
				.matcher(share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(location.find());
		// The shared link gives the longitude first, then the latitude, both with the same shift
		// as the marker.
		assertEquals(114.30003, Double.parseDouble(location.group(1)), 1e-6);
		assertEquals(30.5001, Double.parseDouble(location.group(2)), 1e-6);
	}

	@Test
	public void theDevicesLocationIsTheBlueDot() {
		// The phone's own location becomes the camera's centre and the map's only marker, taken as
		// fed with no shift.
		feedLocation(30.55, 114.35);

		assertAt(new LatLng(30.55, 114.35), map().getCameraPosition().target);
		assertEquals(1, map().getMapScreenMarkers().size());
		assertAt(new LatLng(30.55, 114.35), map().getMapScreenMarkers().get(0));
	}

	@Test
	public void withoutAChildTheCornerPictureLocatesNoOne() throws Exception {
		runFor(1000); // the children the home screen asked for have come
		// With the stored child deleted and the page refreshed, the page's list is empty, so the
		// corner picture finds no child and the place label stays empty.
		SmartBabyApplication.getInstance().getHelper().getChildDataDao().deleteById(WATCH);
		PositionFragment.refreshBabys(); // as when the children arrive

		click(home, R.id.iv_baby_first_location);
		assertEquals("", text(R.id.placeText));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMarkerShowsTheChildsPictureFromTheServer() throws Exception {
		runFor(1000); // the page asked for the picture before there was one
		// A 20 by 20 opaque red picture; the marker icon only has to contain some red pixel, since
		// the head may be framed or scaled.
		server.putHead("userimg_" + WATCH + ".png", png(20, 20, 0xff0000));
		server.reportPosition(WATCH, 30.5, 114.3, System.currentTimeMillis() / 1000);

		tapChild();
		// The picture is fetched after the tap, so the marker's icon is polled until red appears.
		await(() -> shows(marker("Lily").getIcons().get(0).getBitmap(), Color.RED));
	}

	@Test
	public void aLargeHeadPictureOnThePhoneIsReadScaledDown() throws Exception {
		// A 1200 by 1200 picture is shown 600 high, so the page reads it at half size.
		storeHeadPath(file("head.png", png(1200, 1200, 0xff0000)));
		server.reportPosition(WATCH, 30.5, 114.3, System.currentTimeMillis() / 1000);

		tapChild();
		ImageView head = (ImageView) home.findViewById(R.id.iv_imageView);
		assertEquals(600, ((BitmapDrawable) head.getDrawable()).getBitmap().getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // Robolectric's legacy graphics make a picture of any path
	public void aHeadPictureGoneFromThePhoneLeavesTheDefaultHead() throws Exception {
		// The path names a file that was never written, so the marker must still appear at the
		// shifted point with the default head.
		storeHeadPath(new File(home.getCacheDir(), "gone.png").getPath());
		server.reportPosition(WATCH, 30.5, 114.3, System.currentTimeMillis() / 1000);

		tapChild();
		assertAt(new LatLng(30.5001, 114.30003), marker("Lily"));
	}

	@Test
	public void afterLoggingOutAndInAgainTheNewHomeScreenHasAWorkingMap() {
		click(home, R.id.exitAccount);
		// Destroying the screen drops the page singleton, as the setup's comment says, so the next
		// home screen gets a new page.
		controller.pause().stop().destroy(); // as the system ends the finished screen

		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The new page's map must still centre on a fed location after the old page was dropped.
		feedLocation(30.55, 114.35);

		assertAt(new LatLng(30.55, 114.35), map().getCameraPosition().target);
	}

	@Test
	public void childrenWhoArriveLaterShowOnThePageAsInTheMenu() throws Exception {
		server.registerWatch("13900000019", "860000000000002", "460000000000002", "SN2", "AA:BB:CC:DD:EE:00", "Tom",
				"boy", "2019-01-01", "110", "20", "1", "13900000019");
		server.bindWatch("13900000019", USER);
		feedLocation(30.55, 114.35);

		// as a contact push does: the home screen loads the groups, their members and children again
		SmartBabyApplication.getInstance().refreshNetContact();

		ViewGroup heads = (ViewGroup) home.findViewById(R.id.babyList);
		// Two children give four views in the list, a picture and a name for each.
		await(() -> heads.getChildCount() == 4); // a picture and a name each
		// Reloading the children leaves the map alone: the blue dot is still the only marker,
		// since neither child has a report.
		assertEquals(1, map().getMapScreenMarkers().size()); // the blue dot stays
	}

	@Test
	public void aPositionPushFetchesTheShownChildAgain() throws Exception {
		long before = System.currentTimeMillis() / 1000 - 3600;
		server.reportPosition(WATCH, 30.5, 114.3, before);
		answerAddress("湖北省武汉市江岸区");
		tapChild();

		long now = System.currentTimeMillis() / 1000;
		server.reportPosition(WATCH, 30.6, 114.4, now);
		// After this refresh the page fetches the shown child's position again; the new report
		// appears with its time and the shifted point 30.6001, 114.40003.
		SmartBabyApplication.getInstance().positionRefreshView();

		String shown = "上次定位：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now * 1000));
		await(() -> text(R.id.timeText).equals(shown));
		assertAt(new LatLng(30.6001, 114.40003), marker("Lily"));
	}

	/** Taps the child's picture on the page and waits for its marker, or the no-data lines. */
	private void tapChild() throws Exception {
		((ViewGroup) home.findViewById(R.id.babyList)).getChildAt(0).performClick();
		// Either outcome ends the wait, so a test that needs the marker asserts it afterwards.
		await(() -> marker("Lily") != null || text(R.id.placeText).endsWith("无定位数据"));
	}

	/** The child's head picture is the file at the path, as the child's page keeps it; the page shows it. */
	private static void storeHeadPath(String path) throws Exception {
		runFor(1000); // the children the home screen asked for have come
		// Read from the database after the home screen's load, so the update changes the row that
		// is stored now.
		Child lily = SmartBabyApplication.getInstance().getHelper().getChildDataDao().queryForId(WATCH);
		lily.setHeadPath(path);
		SmartBabyApplication.getInstance().getHelper().getChildDataDao().update(lily);
		// Makes the page read the stored children again and pick up the new head path.
		PositionFragment.refreshBabys();
	}

	/** A PNG picture of one colour. */
	private static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Every pixel is set, so any pixel sampled from the decoded picture has this
				// colour.
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Writes the bytes to a new file in the app's cache; returns its path. */
	private static String file(String name, byte[] bytes) throws Exception {
		File file = new File(SmartBabyApplication.getInstance().getCacheDir(), name);
		// Writing under an existing name replaces that file's contents.
		Files.write(file.toPath(), bytes);
		return file.getAbsolutePath();
	}

	/** Whether some pixel of the picture has the colour. */
	private static boolean shows(Bitmap bitmap, int colour) {
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// getPixel returns ARGB, so the colour compared must include alpha, as Color.RED
				// does; the opaque picture decodes to that same value.
				if (bitmap.getPixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	/** Three reports today; taps the child and opens today, whose track starts to replay. Returns its seek bar. */
	private SeekBar replayToday(long midnight) throws Exception {
		server.reportPosition(WATCH, 30.5, 114.3, midnight + 60);
		server.reportPosition(WATCH, 30.5005, 114.3005, midnight + 120);
		server.reportPosition(WATCH, 30.501, 114.301, midnight + 180);
		tapChild();
		openToday();
		SeekBar seekBar = (SeekBar) home.findViewById(R.id.seekBar);
		// The max is set once the day's points have arrived, one for each report.
		await(() -> seekBar.getMax() == 3);
		return seekBar;
	}

	/** Opens the calendar from the title and taps today. */
	private void openToday() {
		click(home, R.id.title_text_id);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_calendar).getVisibility());
		// Only the flipper's first page of days is searched; the test fails if today's cell is not
		// on it.
		GridView days = (GridView) ((ViewFlipper) home.findViewById(R.id.flipper)).getChildAt(0);
		Calendar today = Calendar.getInstance();
		// Cells are labelled day.month with the month counted from 1, for example "5.9" for 5
		// September.
		String day = today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1);
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			if (day.equals(days.getAdapter().getItem(i))) {
				// The cell's view and its position are passed, with the id equal to the position.
				days.performItemClick(days.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("today is not on the calendar");
	}

	/** The address the device's geocoder finds for any point. */
	private void answerAddress(String line) throws Exception {
		// The page's GeocodeSearch holds an Android Geocoder in a private field; that Geocoder's
		// shadow is told to return this one address for any coordinates.
		Field search = PositionFragment.class.getDeclaredField("geocoderSearch");
		search.setAccessible(true);
		Field geocoder = GeocodeSearch.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, line);
		// The page comes from PositionFragment.newInstance(), so the shadow is set on that page's
		// geocoder.
		shadowOf((Geocoder) geocoder.get(search.get(PositionFragment.newInstance())))
				.setFromLocation(Arrays.asList(address));
	}

	private static void awaitAlert(String message) throws Exception {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	private static long startOfToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Local midnight in Unix seconds, so reports at midnight + 60 and later fall on today in
		// the default time zone.
		return c.getTimeInMillis() / 1000;
	}

	private static void step(int millis) {
		// idleFor moves the paused main looper's clock forward and runs whatever falls due, so
		// replay timers fire at exact points in the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private AMap map() {
		return ((MapView) home.findViewById(R.id.map)).getMap();
	}

	/** The marker with this title on the map, or null. */
	private Marker marker(String title) {
		// Only markers currently on the screen are searched, and the first one with a matching
		// title is returned.
		for (Marker marker : map().getMapScreenMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private static void assertAt(LatLng expected, Marker marker) {
		// A missing marker fails with a message rather than a NullPointerException on the next
		// line.
		assertFalse("no marker", marker == null);
		assertAt(expected, marker.getPosition());
	}

	private static void assertAt(LatLng expected, LatLng actual) {
		// the map keeps points to about a metre
		assertEquals(expected.latitude, actual.latitude, 1e-5);
		assertEquals(expected.longitude, actual.longitude, 1e-5);
	}
}
