/*
 * Opens the renewal screen, RechargePay, from the child screen and checks the order and payment
 * path. The payment SDK's PayTask is switched with setAccountExistsForTest. With an account, the
 * confirm button enables, the server records one order and the payment reports failure. Without
 * one, the button stays off and no order is made. The @After resets the flag so it does not carry
 * into later tests.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alipay.sdk.app.PayTask;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.pays.RechargePay;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class RenewTest extends WatchTestCase {

	@After
	public void noPaymentAccount() {
		PayTask.setAccountExistsForTest(false);
	}

	private static RechargePay openRenewal() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.rl_recharge);
		return startedNext(RechargePay.class);
	}

	@Test
	public void theOrderFromTheServerGoesToThePaymentWhichIsNotPaid() throws Exception {
		PayTask.setAccountExistsForTest(true);
		// The flag is set before the screen opens, since the screen checks for an account as it
		// loads.
		RechargePay renew = openRenewal();
		assertEquals("IMEI号：" + IMEI, text(renew, R.id.imeiNo));
		assertEquals("宝贝：Lily", text(renew, R.id.babyName));
		// The confirm button becomes enabled only after the screen's own loading finishes, so it
		// is awaited before the click.
		await(() -> renew.findViewById(R.id.btnConfirm).isEnabled());

		click(renew, R.id.btnConfirm);
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// The order exists on the server although the payment failed, and the screen stays open
		// for another try.
		assertEquals(1, server.ordersOf(WATCH).size());
		assertFalse(renew.isFinishing());
	}

	@Test
	public void withoutAPaymentAccountThePaymentStaysOff() throws Exception {
		RechargePay renew = openRenewal();

		await(() -> "您的手机没有有效的支付账号，请下载支付宝病设置一个可以支付的账号。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(renew.findViewById(R.id.btnConfirm).isEnabled());
		// No order is created while the button stays disabled.
		assertEquals(Collections.emptyList(), server.ordersOf(WATCH));
	}

	@Test
	public void aLargeHeadPictureOfTheChildIsShownScaledDown() throws Exception {
		BabyDetailActivity detail = openChild();
		click(detail, R.id.iv_baby_head);
		// Item 1 of the head dialog opens the album; its result is fed back with the picture's
		// path under the "filepath" extra.
		choose(dialog(), 1);
		ShadowActivity.IntentForResult album = shadowOf(detail).getNextStartedActivityForResult();
		shadowOf(detail).receiveResult(album.intent, Activity.RESULT_OK,
				new Intent().putExtra("filepath", file("head.png", png(1200, 1200))));

		click(detail, R.id.rl_recharge);
		ImageView head = (ImageView) startedNext(RechargePay.class).findViewById(R.id.imageView);
		// The picture written was 1200 by 1200 and shows 600 high, so the screen reads it scaled
		// down by half.
		assertEquals(600, ((BitmapDrawable) head.getDrawable()).getBitmap().getHeight());
	}
}
