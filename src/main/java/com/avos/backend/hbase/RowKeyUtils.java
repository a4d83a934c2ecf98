package com.avos.backend.hbase;

import com.avos.backend.util.Ref;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Composite ids: the components joined with one separator; a row key is its id's bytes,
 * so the key of the first components (and of the start of the last one) is a prefix of the whole key.
 */
public final class RowKeyUtils {

	public static final String SEPARATOR = "\u0001";

	private RowKeyUtils() {}

	public static String createIdAll(Object... components) {
		return createIdAll(components, false);
	}

	/* trailingSeparator: end the id with a separator, so that it prefixes only whole components */
	public static String createIdAll(Object[] components, boolean trailingSeparator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < components.length; i++) {
			if (i > 0)
				sb.append(SEPARATOR);
			sb.append(components[i]);
		}
		if (trailingSeparator)
			sb.append(SEPARATOR);
		return sb.toString();
	}

	public static byte[] getRowKeyAll(Object... components) {
		return Bytes.toBytes(createIdAll(components));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean parseIdAll(String id, Ref[] refs, Class[] types) {
		if (id == null)
			return false;
		String[] parts = id.split(SEPARATOR, refs.length);
		if (parts.length != refs.length)
			return false;
		for (int i = 0; i < parts.length; i++) {
			if (types[i] == Long.class)
				refs[i].set(Long.valueOf(parts[i]));
			else if (types[i] == Integer.class)
				refs[i].set(Integer.valueOf(parts[i]));
			else
				refs[i].set(parts[i]);
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	public static boolean parseRowKeyAll(byte[] rowKey, Ref[] refs, Class[] types) {
		return rowKey != null && parseIdAll(Bytes.toString(rowKey), refs, types);
	}
}
