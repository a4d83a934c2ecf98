/*
 * Static helpers for lists, arrays, enums, strings and elapsed time. Each method that returns a
 * list returns a new ArrayList, not a view of its input.
 */
package com.avos.backend.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Utils {

	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		// Copying makes the list resizable and detaches it from the items array, unlike
		// Arrays.asList alone.
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static <T> List<T> toList(T[] items) {
		return asList(items);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Class<T> clazz, List<T> list) {
		// The array is created with the list's exact size and the given element class, so its
		// runtime type is T[] rather than Object[].
		return list.toArray((T[]) Array.newInstance(clazz, list.size()));
	}

	public static <E extends Enum<E>> E safeParseEnum(Class<E> clazz, int ordinal) {
		E[] values = clazz.getEnumConstants();
		// Out-of-range ordinals, such as -1 or values.length, return null instead of throwing.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
	}

	public static boolean isNullOrEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/* false when Spring left the placeholder unresolved, e.g. "$hbase{hbase.tableprefix}" */
	public static boolean isInitializedInjectedParameter(String s) {
		// Rejects a whole value shaped like a dollar sign, optional word characters and a braced
		// part, so "$hbase{x}" fails while "host:2181" passes.
		return !isNullOrEmptyString(s) && !s.matches("^\\$\\w*\\{.*\\}$");
	}

	/**
	 * A null input gives an empty list. For example, " a, ,b" split on "," with trim and
	 * removeEmpty gives [a, b].
	 */
	public static List<String> stringSplitRemoveEmptyEntries(String s, String regex, boolean trim, boolean removeEmpty) {
		List<String> result = new ArrayList<String>();
		if (s == null)
			return result;
		for (String part : s.split(regex)) {
			if (trim)
				part = part.trim();
			if (!removeEmpty || part.length() > 0)
				result.add(part);
		}
		return result;
	}

	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> items) {
		List<T> list = new ArrayList<T>(items);
		Collections.sort(list);
		return list;
	}

	/**
	 * Milliseconds elapsed since startMs, measured on the wall clock.
	 */
	public static long deltaTimeMs(long startMs) {
		return DateUtils.nowAsTicks() - startMs;
	}
}
