/*
 * Start code value ranges, exclusive at the low end: VOL_START accepts 0x20 through 0x2F,
 * VOP_START only 0xB6. seek skips other start codes until a match, leaving the position just after
 * it.
 */
package com.norteto.video.parse.mpeg4.impl;

import java.nio.ByteBuffer;

public enum StartCode {

	VOL_START(0x1F, 0x2F),
    VOP_START(0xB5, 0xB6);

	private final int lowerBound;
	private final int upperBound;

	private StartCode(int lowerBound, int upperBound) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public boolean isCode(int code) {
		return code > lowerBound && code <= upperBound;
	}

	public boolean seek(ByteBuffer data) {
		int next;
		while ((next = Mpeg4Utils.seekStartCode(data)) >= 0 && !isCode(next)) {
		}
		return next > 0;
	}   
}
