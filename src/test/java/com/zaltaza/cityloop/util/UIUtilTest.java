/*
 * Checks two UIUtil text helpers: joining names into a list with an ampersand before the last one,
 * and capitalising each word.
 */
package com.zaltaza.cityloop.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UIUtilTest {
	@Test
	public void linesAreJoinedWithCommasAndAnAmpersand() {
		assertEquals("Hurstbridge", UIUtil.listToStringWithAmp(new String[] { "Hurstbridge" }));
		assertEquals("Hurstbridge & South Morang",
				UIUtil.listToStringWithAmp(new String[] { "Hurstbridge", "South Morang" }));
		// With three names, commas separate all but the last pair, which gets the ampersand and no
		// comma.
		assertEquals("Craigieburn, Sunbury & Upfield",
				UIUtil.listToStringWithAmp(new String[] { "Craigieburn", "Sunbury", "Upfield" }));
	}

	@Test
	public void eachWordGetsACapital() {
		// A single word and a two-word phrase both get their first letters raised.
		assertEquals("Works", UIUtil.toTitleCase("works"));
		assertEquals("Planned Works", UIUtil.toTitleCase("planned works"));
	}
}
