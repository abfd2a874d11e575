/*
 * Opens the login screen while the test server offers an update, and checks the two outcomes. An
 * offered version code of 2 brings an alert whose positive button queues one DownloadManager
 * request for the offered file. A code of 1 raises no alert at all. So the check compares the
 * offered code against the app's own version before asking the user.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evnorex.smartbaby.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class UpdateCheckTest extends ServerTestCase {

	private LoginActivity openLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("flagRegister", "0")).setup().get();
		wait(1);
		return login;
	}

	@Test
	public void aNewerVersionIsDownloadedWhenTheUserAgrees() throws Exception {
		server.offerUpdate("smartbaby.apk", 2, "", true, new byte[] { 1, 2, 3 });
		LoginActivity login = openLogin();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work run before the shadow DownloadManager is inspected.
		wait(0);

		DownloadManager downloads = (DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(downloads);
		assertEquals(1, shadow.getRequestCount());
		// The request's URI is the server's update path followed by the offered file name.
		assertEquals("http://203.0.113.10/update/smartbaby.apk",
				shadowOf(shadow.getRequest(0)).getUri().toString());
	}

	@Test
	public void theSameVersionAsksNothing() throws Exception {
		server.offerUpdate("smartbaby.apk", 1, "", true, new byte[] { 1 });
		openLogin();
		// Waiting until the app has fetched update.xml once makes sure the check ran; without it
		// the null assertion could pass before any check happened.
		await(() -> server.requests("/update.xml") == 1);
		wait(1);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
