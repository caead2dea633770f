/*
 * Reads big-endian bit fields from a ByteBuffer, pulling whole bytes only when the bits held are
 * too few; up to seven unread bits carry over between calls.
 */
package com.norteto.video.parse.impl;

import java.nio.ByteBuffer;

public final class BitBuffer {

	private final ByteBuffer bb;

	private int available; // available bits

	private int buffer; // buffered bits

	public BitBuffer(ByteBuffer wrap) {
		this.bb = wrap;
		this.available = 0;
		this.buffer = 0;
	}

	public boolean getBit() {
		return getBits(1) != 0;
	}

	public int getBits(int n) {

		if (n < 0 || n > 32)
			throw new IllegalArgumentException();

		if (n == 0)
			return 0;
		long newBuffer = buffer;
		int newAvailable = available;
		while (newAvailable < n) {
			newBuffer <<= Byte.SIZE;
			newBuffer |= bb.get() & 0xFF;
			newAvailable += Byte.SIZE;
		}
		newAvailable -= n;

		assert newAvailable < Byte.SIZE;

		// With three bits held and n = 12, two bytes load for 19 bits, leaving 7; the top 12 are
		// returned and the mask keeps the low 7.
		int ret = (int) (newBuffer >> newAvailable);

		newBuffer &= (1 << newAvailable) - 1;

		buffer = (int) newBuffer;
		available = newAvailable;
		return ret;
	}
}
