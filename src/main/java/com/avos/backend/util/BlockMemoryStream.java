/*
 * A byte buffer that starts at 4096 bytes and grows by at least doubling as writes append at the
 * current length. toByteArray copies out exactly the bytes up to that length.
 */
package com.avos.backend.util;

import java.util.Arrays;

/* A growable in-memory byte stream. */
public class BlockMemoryStream {
	private byte[] buffer = new byte[4096];
	private int length;
	private boolean disableDispose;

	/**
	 * Growing the length exposes whatever bytes the buffer already holds there, and shrinking
	 * keeps the capacity.
	 */
	public void setLength(int length) {
		ensureCapacity(length);
		this.length = length;
	}

	public void setDisableDispose(boolean disableDispose) {
		this.disableDispose = disableDispose;
	}

	public void write(byte[] b, int off, int len) {
		ensureCapacity(length + len);
		System.arraycopy(b, off, buffer, length, len);
		length += len;
	}

	public void writeByte(byte b) {
		ensureCapacity(length + 1);
		buffer[length++] = b;
	}

	public void flush() {
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buffer, length);
	}

	/**
	 * Releases the buffer unless disposal is disabled. A later write simply allocates again.
	 */
	public void dispose() {
		if (!disableDispose) {
			buffer = new byte[0];
			length = 0;
		}
	}

	public static void safeDispose(BlockMemoryStream bms) {
		if (bms != null)
			bms.dispose();
	}

	/**
	 * For example, a 5000-byte write into a full 4096-byte buffer grows it to max(9096, 8192) =
	 * 9096.
	 */
	private void ensureCapacity(int capacity) {
		if (capacity > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
	}
}
