/*
 * Adapts a BlockMemoryStream to java.io.OutputStream so APIs such as ImageIO can write into it.
 * Building the adapter empties the target, and closing it disposes the target. Write failures are
 * printed and swallowed, so callers never see them.
 */
package com.avos.backend.util;

import java.io.IOException;
import java.io.OutputStream;

public class OutputBlockMemoryStream extends OutputStream {
	private BlockMemoryStream bms;

	public OutputBlockMemoryStream(BlockMemoryStream bms) throws Exception {
		this(bms, false);
	}

	public OutputBlockMemoryStream(BlockMemoryStream bms, boolean disableDispose) throws Exception {
		this.bms = bms;
		// Truncation happens at construction, so any earlier content of the stream is lost.
		bms.setLength(0);
		bms.setDisableDispose(disableDispose);
	}

	@Override
	public void close() {
		bms.dispose();
	}

	@Override
	public void flush() {
		bms.flush();
	}

	@Override
	public void write(byte[] b) {
		try {
			bms.write(b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		try {
			bms.write(b, off, len);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void write(int value) throws IOException {
		try {
			bms.writeByte((byte) value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
