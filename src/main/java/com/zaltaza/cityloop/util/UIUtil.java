package com.zaltaza.cityloop.util;

import java.util.List;

public class UIUtil {
	/**
	 * Upper-cases the first letter of each space-separated word: "planned works" gives "Planned
	 * Works".
	 */
	public static String toTitleCase(String in) {
		// A null string throws here. An empty one gives an empty result.
		StringBuilder out = new StringBuilder(in.length());
		boolean startOfWord = true;
		for (char ch : in.toCharArray()) {
			out.append(startOfWord ? Character.toUpperCase(ch) : ch);
			// Only a space starts a word, and nothing is lowered: "PLANNED works-day" gives
			// "PLANNED Works-day".
			startOfWord = ch == ' ';
		}
		return out.toString();
	}

	/**
	 * Joins with commas and an ampersand before the last item: "Craigieburn, Sunbury & Upfield".
	 */
	public static String listToStringWithAmp(String[] items) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				out.append(i == items.length - 1 ? " & " : ", ");
			out.append(items[i]);
		}
		return out.toString();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}
}
