package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alipay.sdk.app.PayTask;
import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.pays.RechargePay;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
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
		RechargePay renew = openRenewal();
		assertEquals("IMEI号：" + IMEI, text(renew, R.id.imeiNo));
		assertEquals("宝贝：Lily", text(renew, R.id.babyName));
		await(() -> renew.findViewById(R.id.btnConfirm).isEnabled());

		click(renew, R.id.btnConfirm);
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.ordersOf(WATCH).size());
		assertFalse(renew.isFinishing());
	}

	@Test
	public void withoutAPaymentAccountThePaymentStaysOff() throws Exception {
		RechargePay renew = openRenewal();

		await(() -> "您的手机没有有效的支付账号，请下载支付宝病设置一个可以支付的账号。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(renew.findViewById(R.id.btnConfirm).isEnabled());
		assertEquals(Collections.emptyList(), server.ordersOf(WATCH));
	}
}
