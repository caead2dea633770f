package com.norteto.video.parse.mpeg4.impl;

import com.norteto.video.parse.impl.BitBuffer;

import java.nio.ByteBuffer;

final class Mpeg4Utils {

	private static final boolean STRICT_PARSING = false;

	public static void checkMarkerBit(BitBuffer bb) {
		boolean markerBit = bb.getBit();
		if (STRICT_PARSING && !markerBit) {
			throw new IllegalArgumentException();
		}
	}

	public static boolean isStartCode(int next) {
		// True when the low 32 bits, masked of the last byte, equal 0x000001xx.
		return (next & ~0xFF) == 0x100;
	}

	/**
	 * @param bb
	 *            the buffer to search for the next start code
	 * @return the start code value byte, or <code>-1</code> if no start code
	 *         is left in <code>bb</code>
	 */
	public static int seekStartCode(ByteBuffer bb) {
		// Starting at -1 keeps high bits set, so a match needs three real bytes read first.
		int next = -1;
		while (bb.hasRemaining()) {
			next = (next << Byte.SIZE) | (bb.get() & 0xff);
			if (isStartCode(next)) {
				return next & 0xFF;
			}
		}
		return -1;
	}

	private Mpeg4Utils() {
	}	
}
