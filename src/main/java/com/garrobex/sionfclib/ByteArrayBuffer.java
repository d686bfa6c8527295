/*
 * Appends bytes to an array that grows as needed and keeps the count separately, so clear only
 * resets the count and the array is reused.
 */
package com.garrobex.sionfclib;

import java.util.Arrays;

/** Growable byte buffer of the NFC library. */
public final class ByteArrayBuffer {
	private byte[] buffer;
	private int len;

	public ByteArrayBuffer(int capacity) {
		buffer = new byte[Math.max(capacity, 16)];
	}

	public void append(byte[] b, int off, int count) {
		ensure(len + count);
		System.arraycopy(b, off, buffer, len, count);
		len += count;
	}

	public void append(int b) {
		ensure(len + 1);
		buffer[len++] = (byte) b;
	}

	public void appendByte(int b) {
		append(b);
	}

	public void appendBytes(byte[] b, int off, int count) {
		append(b, off, count);
	}

	/**
	 * The value is sign-extended: a stored 0xFF reads as -1.
	 */
	public int byteAt(int i) {
		return buffer[i];
	}

	public void clear() {
		len = 0;
	}

	public int length() {
		return len;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buffer, len);
	}

	private void ensure(int size) {
		if (size > buffer.length) {
			// Grows to at least double the size: a 16-byte array receiving 20 bytes in all becomes
			// 32.
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
		}
	}
}
