/*
 * Base class for the app's Robolectric tests. Each test gets a fresh server, started and set as
 * the proxy before it and stopped after it, plus helpers that drive activities and run the main
 * looper. await and runFor poll in real time, because server answers arrive on other threads.
 * wait, tap and feedLocation advance only the looper's own clock.
 */
package com.evnorex.smartbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * Runs a test against the stand-in server: the app's fixed addresses reach it through the JVM's
 * proxy setting, so no request leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// The server is started and made the proxy before every test, so the app's requests go to
		// it.
		server = new StandInServer().start();
		server.useAsProxy();
	}

	@After
	public void stopServer() {
		// The server is stopped after every test, so nothing registered on it carries over to the
		// next test.
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's UI thread would. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// The 15-second limit fails the test instead of letting it hang. Each round runs queued
		// main-thread work, then sleeps 20 ms so other threads can answer.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Lets the given real time pass while the main looper runs (so that the answers in flight land). */
	protected static void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// This reuses await with a clock condition, so the looper keeps running for the whole
		// wait.
		await(() -> System.currentTimeMillis() >= end);
	}

	/** Opens the activity the app last asked to start, as the system would; it must be of class cls. */
	protected static <T extends Activity> T startedNext(Class<T> cls) {
		// Each call takes one recorded start off the list, so two calls see two different starts.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views are ready for typing and clicks.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		// performClick calls the click listener directly, without any touch events.
		activity.findViewById(id).performClick();
	}

	/** Lets the app's delayed work (its Handler.postDelayed calls) run. */
	protected static void wait(int seconds) {
		// This advances the looper's clock and runs whatever falls due, without any real time
		// passing, unlike runFor.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
	}

	/** Taps the left (back) button of a title bar (NavigateView), its first child. */
	protected static void pressTitleLeft(Activity activity, int titleId) {
		((android.view.ViewGroup) activity.findViewById(titleId)).getChildAt(0).performClick();
	}

	/** The message of the dialog the app showed last, once it is not a progress dialog. */
	protected static String alertMessage() throws Exception {
		// The wait skips any progress dialog shown while a request is in flight and returns the
		// alert that comes after it.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** A finger's tap at a point of the view (a map), then the main looper runs past the double-tap wait. */
	protected static void tap(View view, Point at) {
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap. The 500 ms idle then lets a
		// single-tap handler that waits for a second tap fire.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** The device's network positioning reports a fix, as the system's LocationManager hands it on. */
	protected static void feedLocation(double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listeners, and idle runs what they
		// posted to the main thread.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
