package com.avos.backend.util;

/* A value holder that a method can fill for its caller. */
public class Ref<T> {
	private T value;

	public Ref(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
