/*
 * Converts field values to HBase cell bytes and back, choosing the encoding from the declared
 * class: Long and Integer as fixed-width numbers, String as text, enums by name or ordinal. A null
 * value or null bytes passes through as null, and any other class throws IllegalArgumentException.
 */
package com.avos.backend.hbase.util;

import com.avos.backend.hbase.meta.annotation.HBaseEnumerated.HBaseEnumType;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Field values to and from HBase cell bytes, in HBase's Bytes encoding.
 * Enums are stored by name (STRING) or by ordinal (ORDINAL, the default).
 */
public final class ConversionUtils {

	private ConversionUtils() {}

	/**
	 * Reads must use the same class and enumType as the write, because the bytes carry no type; an
	 * enumType other than STRING, null included, stores the ordinal.
	 */
	public static byte[] serialize(Class<?> clazz, Object value, HBaseEnumType enumType) {
		if (value == null)
			return null;
		if (clazz == Long.class)
			return Bytes.toBytes((Long) value);
		if (clazz == Integer.class)
			return Bytes.toBytes((Integer) value);
		if (clazz == String.class)
			return Bytes.toBytes((String) value);
		if (clazz.isEnum())
			return enumType == HBaseEnumType.STRING ? Bytes.toBytes(((Enum<?>) value).name())
					: Bytes.toBytes(((Enum<?>) value).ordinal());
		throw new IllegalArgumentException("Cannot serialize a " + clazz.getName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object deserialize(Class<?> clazz, byte[] bytes, HBaseEnumType enumType) {
		if (bytes == null)
			return null;
		// The byte array must have the width serialize wrote for this class: 8 bytes for Long, 4
		// for Integer.
		if (clazz == Long.class)
			return Bytes.toLong(bytes);
		if (clazz == Integer.class)
			return Bytes.toInt(bytes);
		if (clazz == String.class)
			return Bytes.toString(bytes);
		if (clazz.isEnum())
			return enumType == HBaseEnumType.STRING ? Enum.valueOf((Class<Enum>) clazz, Bytes.toString(bytes))
					: clazz.getEnumConstants()[Bytes.toInt(bytes)];
		throw new IllegalArgumentException("Cannot deserialize a " + clazz.getName());
	}
}
