/*
 * Walks a dotted path such as "a.b" one field at a time with reflection. Each class and its
 * superclasses are searched, and the found field is made accessible. Reading returns null at the
 * first null link; writing creates missing intermediate objects through their no-argument
 * constructors.
 */
package com.avos.backend.hbase.util;

import java.lang.reflect.Field;

/**
 * Reads and writes a (nested, "a.b") property of a pojo through its fields.
 */
public final class PojoUtils {

	private PojoUtils() {}

	/**
	 * For "a.b" on an object whose a is null, returns null without looking up b.
	 */
	public static Object getNestedProperty(Object pojo, String name) {
		Object current = pojo;
		for (String part : name.split("\\.")) {
			if (current == null)
				return null;
			current = get(current, field(current.getClass(), part));
		}
		return current;
	}

	public static void setNestedProperty(Object pojo, String name, Object value) {
		String[] parts = name.split("\\.");
		Object current = pojo;
		try {
			for (int i = 0; i < parts.length - 1; i++) {
				Field f = field(current.getClass(), parts[i]);
				Object next = get(current, f);
				if (next == null) {
					// The field's declared type must be a concrete class with a no-argument
					// constructor. If not, the reflective error is rethrown as
					// IllegalArgumentException.
					next = f.getType().newInstance();
					f.set(current, next);
				}
				current = next;
			}
			field(current.getClass(), parts[parts.length - 1]).set(current, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot set property " + name, e);
		}
	}

	private static Object get(Object target, Field f) {
		try {
			return f.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Cannot read field " + f.getName(), e);
		}
	}

	/**
	 * The nearest declaration wins, so a subclass field hides a superclass field of the same name.
	 * An unknown name throws IllegalArgumentException.
	 */
	private static Field field(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("No field " + name + " in " + clazz.getName());
	}
}
