/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask, which no registry serves. Billing is
 * not part of this build: the stand-in takes no payment, answers every order "not paid"
 * (resultStatus 6001) and reports no payment account on the device. Only a test's own call to
 * the static hooks below changes those answers; the app never calls them.
 */
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Pays an order; here, never.
 */
public class PayTask {

	/** The answer of pay(): resultStatus 6001, the order was not paid. */
	private static final String UNPAID =
			"resultStatus={6001};memo={payment is not available in this build};result={}";

	private static volatile String nextResultForTest;
	private static volatile boolean accountExistsForTest;

	/**
	 * The activity goes unused here; the real PayTask shows its payment screen over it.
	 */
	public PayTask(Activity activity) {
	}

	/**
	 * Returns the Alipay-style result string for orderInfo; "not paid" unless a test set
	 * another answer for the next call.
	 */
	public String pay(String orderInfo) {
		// This answers at once, whereas the real pay() blocks until the payment screen closes.
		String result = nextResultForTest;
		nextResultForTest = null;
		return result != null ? result : UNPAID;
	}

	/** Whether the device has a payment account: false unless a test said otherwise. */
	public boolean checkAccountIfExist() {
		return accountExistsForTest;
	}

	public String getVersion() {
		return "stand-in";
	}

	/** Test hook: the answer of the next pay() call (then back to "not paid"). */
	public static void setNextResultForTest(String result) {
		nextResultForTest = result;
	}

	/** Test hook: the answer of checkAccountIfExist(). */
	public static void setAccountExistsForTest(boolean exists) {
		accountExistsForTest = exists;
	}
}
