/*
 * Checks FuncEx.min with and without a filter, including null and empty lists, and how
 * FuncEx.equal handles nulls.
 */
package com.zaltaza.cityloop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.servicestack.func.Predicate;

import org.junit.Test;

public class FuncExTest {
	@Test
	public void minTakesTheSmallestValueThePredicateLetsThrough() {
		List<Long> xs = Arrays.asList(5L, 3L, 9L, 7L);
		assertEquals(Long.valueOf(3), FuncEx.min(xs));
		// Of 5, 3, 9 and 7 only 5, 9 and 7 pass x > 4, so the minimum is 5.
		assertEquals(Long.valueOf(5), FuncEx.min(xs, new Predicate<Long>() {
			@Override
			public boolean apply(Long x) {
				return x > 4;
			}
		}));
		// A null or empty list gives null rather than throwing.
		assertNull(FuncEx.min(null));
		assertNull(FuncEx.min(new ArrayList<Long>()));
	}

	@Test
	public void equalIsNullSafeAndUsesEquals() {
		assertTrue(FuncEx.equal(null, null));
		assertFalse(FuncEx.equal(null, "a"));
		assertFalse(FuncEx.equal("a", null));
		// Two distinct String objects with the same text compare equal, so equals is used, not
		// identity.
		assertTrue(FuncEx.equal(new String("a"), new String("a")));
	}
}
