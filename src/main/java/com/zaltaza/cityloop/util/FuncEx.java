/*
 * Small static helpers: the minimum of a Long iterable, optionally filtered by a predicate, and an
 * equality check that accepts nulls.
 */
package com.zaltaza.cityloop.util;

import net.servicestack.func.Predicate;

@SuppressWarnings("javadoc")
public class FuncEx {
    /** null predicate maps to predicate that always returns true **/
    public static Long min(Iterable<Long> xs, Predicate<Long> predicate) {
        // The result stays null when xs is null, is empty, or has no element that passes the
        // predicate.
        Long smallest = null;
        if (xs != null)
            for (Long e : xs)
                if (predicate == null || predicate.apply(e))
                    if (smallest == null || e < smallest)
                        smallest = e;

        return smallest;
    }

    public static Long min(Iterable<Long> xs) {
        return min(xs, null);
    }

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal, and a null a with a non-null b is not.
        return (a == b) || (a != null && a.equals(b));
    }
}
