/*
 * Checks that Utilities.getArgs reads an Integer, a String and a Double despite the spaces after
 * the commas; assertArrayEquals compares with equals, so the element types matter.
 */
package com.evnorex.smartbaby.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void argumentsWithASpaceAfterTheCommaAreAllRead() {
		assertArrayEquals(new Object[] { 1, "a", 2.5 }, Utilities.getArgs("f(1, 'a', 2.5)", null));
	}
}
