/*
 * Drives the e-fence map screen under Robolectric against the test server, drawing fences by
 * tapping screen points on the AMap 2D map. open builds the screen and waits for its fence_get
 * request. drawFence records each point's LatLng through the map projection before tapping it,
 * then taps the start marker to close the fence. The start marker's info window holds Save and
 * Delete, so reopenStartWindow must run before they are pressed. Each open replaces controller and
 * screen, and all map helpers read the current screen.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.model.bean.Child;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The e-fence screen: the stored fence, drawing, saving and deleting it, and the device's own location. */
public class BasicMapActivityTest extends ServerTestCase {

	/**
	 * Used both as the watch's id when registering it and as the current child's phone, which is
	 * how the screen addresses the server.
	 */
	private static final String WATCH = "13900000009";
	/**
	 * The start marker's title, which marker() searches for.
	 */
	private static final String START = "起点和终点";
	// Taps on the map (320x422 on Robolectric's screen): A is its centre, where the start marker's window
	// (above the marker) does not move it; the window and the my-location button (top right) are left free.
	private static final Point A = new Point(160, 211);
	/**
	 * B lies right of A on its row, C below B and D at C's height on the left, so A-B-C-D outlines
	 * a four-sided fence clear of the top-right button.
	 */
	private static final Point B = new Point(280, 211);
	private static final Point C = new Point(280, 380);
	private static final Point D = new Point(40, 380);

	/**
	 * Kept so tests can pause, resume or destroy the screen; each open replaces it.
	 */
	private ActivityController<BasicMapActivity> controller;
	private BasicMapActivity screen;

	@Before
	public void chooseTheChild() {
		server.registerWatch(WATCH, "860000000000001", "460000000000001", "SN1", "AA:BB:CC:DD:EE:FF", "Lily",
				"girl", "2019-01-01", "110", "20", "1", WATCH);
		// as the menu does before the child's details open this screen
		Child lily = new Child();
		// The screen reads only the current child, so this must be set before any open.
		lily.setPhone(WATCH);
		lily.setName("Lily");
		SmartBabyApplication.getInstance().setCurrentChild(lily);
	}

	@Test
	public void tapsDrawAFenceThatSaveStoresOnTheServer() throws Exception {
		open(true);

		List<LatLng> drawn = drawFence(A, B, C, D);
		reopenStartWindow();
		View save = mapView().findViewById(R.id.btnSave);
		assertEquals(View.VISIBLE, save.getVisibility());
		save.performClick();

		// alertMessage returns the message of the dialog that Save shows.
		assertEquals("保存成功", alertMessage());
		// fencesOf holds a JSON array of fences, each an array of points; one save makes exactly
		// one fence.
		JsonArray fences = JsonParser.parseString(server.fencesOf(WATCH)).getAsJsonArray();
		assertEquals(1, fences.size());
		assertPoints(drawn, fences.get(0).getAsJsonArray());
	}

	@Test
	public void theStoredFenceComesBackAndDeleteClearsItFromTheMap() throws Exception {
		open(true);
		List<LatLng> drawn = drawFence(A, B, C, D);
		reopenStartWindow();
		mapView().findViewById(R.id.btnSave).performClick();
		alertMessage();
		String stored = server.fencesOf(WATCH);

		open(true);
		await(() -> marker(START) != null);
		// The reloaded start marker sits on the first drawn point to within 1e-5 degrees, the
		// storage rounding.
		assertEquals(drawn.get(0).latitude, marker(START).getPosition().latitude, 1e-5);
		assertEquals(drawn.get(0).longitude, marker(START).getPosition().longitude, 1e-5);
		reopenStartWindow();
		mapView().findViewById(R.id.btnDelete).performClick();

		assertTrue(map().getMapScreenMarkers().isEmpty());
		// Delete only clears the map; the stored fence is unchanged on the server.
		assertEquals(stored, server.fencesOf(WATCH));
	}

	@Test
	public void twoPointsAreRefusedWithTheHintAndAThirdClosesTheFence() throws Exception {
		open(true);

		// With two points, tapping the start marker does not close the fence; its window shows the
		// hint instead.
		drawFence(A, B);
		assertEquals("继续点击地图设置围栏（至少选择3个坐标）,点击标注结束。",
				((TextView) mapView().findViewById(R.id.snippet)).getText().toString());
		tap(mapView(), C); // still drawing: a third point, where a closed fence would close its window
		assertTrue(marker(START).isInfoWindowShown());

		tapMarker(START);
		tap(mapView(), new Point(40, 100)); // closed: the tap closes its window and adds no point
		assertFalse(marker(START).isInfoWindowShown());
		tapMarker(START);
		assertEquals(View.VISIBLE, mapView().findViewById(R.id.btnSave).getVisibility());
	}

	@Test
	public void aResumedScreenShowsTheStoredFenceOnce() throws Exception {
		open(true);
		drawFence(A, B, C, D);
		reopenStartWindow();
		mapView().findViewById(R.id.btnSave).performClick();
		alertMessage();

		open(true);
		await(() -> marker(START) != null);
		// Pausing and resuming must not load the stored fence a second time: there is still only
		// one start marker.
		controller.pause().resume();
		runFor(1000);
		assertEquals(1, map().getMapScreenMarkers().stream().filter(m -> START.equals(m.getTitle())).count());
	}

	@Test
	public void aLeftScreenNoLongerHearsTheFenceBroadcast() throws Exception {
		open(true);
		// Destroying the screen must unregister its geofence receiver, so the broadcast below
		// produces no in-area toast.
		controller.pause().stop().destroy();

		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BasicMapActivity.GEOFENCE_BROADCAST_ACTION).putExtra("status", 1));
		// Runs the main looper so the broadcast is delivered before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("在区域内", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTheExtraTheScreenSavesTheSafeArea() throws Exception {
		// Without the extra, Save writes the safe area and leaves the fence list as "[]".
		open(false);

		List<LatLng> drawn = drawFence(A, B, C, D);
		reopenStartWindow();
		mapView().findViewById(R.id.btnSave).performClick();

		assertEquals("保存成功", alertMessage());
		assertPoints(drawn, JsonParser.parseString(server.safeAreaOf(WATCH)).getAsJsonArray());
		assertEquals("[]", server.fencesOf(WATCH));
	}

	@Test
	public void theDevicesLocationIsTheBlueDotUntilTheScreenIsLeft() throws Exception {
		open(true);

		// Feeds a location fix; tapping the my-location button then shows a single marker there.
		feedLocation(30.55, 114.35);
		tapMyLocationButton(mapView());

		assertEquals(1, map().getMapScreenMarkers().size());
		LatLng dot = map().getMapScreenMarkers().get(0).getPosition();
		assertEquals(30.55, dot.latitude, 1e-5);
		assertEquals(114.35, dot.longitude, 1e-5);
		controller.pause().stop().destroy();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// After destroy, no location listeners remain registered.
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
	}

	/** Opens the screen as the child's details do (the e-fence row: safeIsland false, or no extra). */
	private void open(boolean fromTheFenceRow) throws Exception {
		// Counts requests first so the await below waits for this screen's own fence_get, not an
		// earlier one.
		int before = server.requests("/appop");
		Intent intent = new Intent();
		if (fromTheFenceRow) {
			intent.putExtra("safeIsland", false);
		}
		controller = Robolectric.buildActivity(BasicMapActivity.class, intent).setup();
		screen = controller.get();
		await(() -> server.requests("/appop") > before); // fence_get
		wait(1);
	}

	/** Taps the points in turn, then the start marker to close the fence; returns the places tapped. */
	private List<LatLng> drawFence(Point... points) {
		List<LatLng> drawn = new ArrayList<LatLng>();
		for (Point point : points) {
			// Records the geographic point under each tap with the map's projection, so expected
			// coordinates match what the screen computes.
			drawn.add(map().getProjection().fromScreenLocation(point));
			tap(mapView(), point);
		}
		tapMarker(START);
		return drawn;
	}

	/**
	 * The start marker's window keeps what it showed when it opened; a tap on the map closes it, and a tap on
	 * the marker opens it again, now offering Save and Delete for the closed fence.
	 */
	private void reopenStartWindow() {
		// Tapping at (40, 100), a spot free of the fence and the window, closes the window without
		// adding a point once the fence is closed.
		tap(mapView(), new Point(40, 100));
		tapMarker(START);
	}

	private void tapMarker(String title) {
		// Taps the marker's current screen position from the projection.
		tap(mapView(), map().getProjection().toScreenLocation(marker(title).getPosition()));
	}

	/** The map's own my-location button: the one image the map shows when its zoom controls are off. */
	private static void tapMyLocationButton(View view) {
		List<ImageView> images = new ArrayList<ImageView>();
		collectShownImages(view, images);
		// Exactly one visible image is expected; any other shown ImageView would fail here.
		assertEquals(1, images.size());
		ImageView button = images.get(0);
		tap(button, new Point(button.getWidth() / 2, button.getHeight() / 2));
	}

	private static void collectShownImages(View view, List<ImageView> images) {
		// Hidden views are skipped along with their children, so images inside them never count.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ImageView) {
			images.add((ImageView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectShownImages(((ViewGroup) view).getChildAt(i), images);
			}
		}
	}

	/** Stored points are degrees x 100000, rounded. */
	private static void assertPoints(List<LatLng> expected, JsonArray stored) {
		assertEquals(expected.size(), stored.size());
		for (int i = 0; i < expected.size(); i++) {
			JsonElement point = stored.get(i);
			// Stored values are whole numbers, so dividing by 1e5 gives degrees. For example,
			// 30.123456 is stored as 3012346 and read back as 30.12346, which is 4e-6 off and
			// within the 1.1e-5 tolerance.
			assertEquals(expected.get(i).latitude, point.getAsJsonObject().get("lat").getAsLong() / 1e5, 1.1e-5);
			assertEquals(expected.get(i).longitude, point.getAsJsonObject().get("lng").getAsLong() / 1e5, 1.1e-5);
		}
	}

	private MapView mapView() {
		return (MapView) screen.findViewById(R.id.map);
	}

	private AMap map() {
		return mapView().getMap();
	}

	private Marker marker(String title) {
		for (Marker marker : map().getMapScreenMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		// Returns null when no marker has the title, so await(() -> marker(START) != null) keeps
		// polling until the fence is drawn.
		return null;
	}
}
