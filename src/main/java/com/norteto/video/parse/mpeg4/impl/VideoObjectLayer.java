/*
 * Parses a video object layer header, starting at the byte after its start code, as far as the
 * frame size. Fields are read in stream order through one BitBuffer; most are discarded, but the
 * version, the control and vbv flags and the shape decide which later fields are present. Width
 * and height are set only for rectangular shapes and stay 0 otherwise.
 */
package com.norteto.video.parse.mpeg4.impl;

import com.norteto.video.parse.impl.BitBuffer;

import java.nio.ByteBuffer;

/**
 * Video object layer header.
 */
public final class VideoObjectLayer {

	private int width;
	private int height;

	private Shape shape;

	/**
	 * The fixed increment read from the stream, or 1 when the rate is not fixed.
	 */
	private int timeIncrement;
	private int timeIncrementResolution;
	/**
	 * Bit width of the fixed increment field, derived from the resolution.
	 */
	private int timeIncrementBits;
	/**
	 * False unless vol_control_parameters is set and its low_delay bit is one.
	 */
	private boolean lowDelay;

	private VideoObjectLayer() {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Shape getShape() {
		return shape;
	}

	public int getTimeIncrement() {
		return timeIncrement;
	}

	public int getTimeIncrementBits() {
		return timeIncrementBits;
	}

	public int getTimeIncrementResolution() {
		return timeIncrementResolution;
	}

	public boolean isLowDelay() {
		return lowDelay;
	}

	public void setTimeIncrementResolution(int timeIncrementResolution) {
		if (timeIncrementResolution == 0) {
			throw new IllegalArgumentException("vop_time_increment_resolution is zero");
		}
		this.timeIncrementResolution = timeIncrementResolution;
		// Bits needed to hold resolution - 1: 30000 gives 29999, which needs 15 bits; a resolution
		// of 1 gives 0 bits, so the increment then reads as 0.
		this.timeIncrementBits = Integer.SIZE
				- Integer.numberOfLeadingZeros(timeIncrementResolution - 1);
	}

	public static VideoObjectLayer parse(ByteBuffer data) {

		BitBuffer bb = new BitBuffer(data);

        VideoObjectLayer vol = new VideoObjectLayer();

		@SuppressWarnings("unused")
		boolean random_accessible_vol = bb.getBit();
		@SuppressWarnings("unused")
		int video_object_type_indication = bb.getBits(8);

		int is_object_layer_identifier = bb.getBit() ? 1 : 0;
		// Version 1 unless the optional identifier supplies one; it gates the shape extension
		// below.
		int video_object_layer_verid = 1;

		if (is_object_layer_identifier == 1) {

			video_object_layer_verid = bb.getBits(4);

			@SuppressWarnings("unused")
			int video_object_layer_priority = bb.getBits(3);
		}

        int aspect_ratio_info = bb.getBits(4);

        // Value 15 means an explicit pixel aspect ratio follows as two bytes.
        if (aspect_ratio_info == 0xf) {
			@SuppressWarnings("unused")
			int par_width = bb.getBits(8); // unsigned int(8)
			@SuppressWarnings("unused")
			int par_height = bb.getBits(8); // unsigned int(8)
		}
        
		boolean vol_control_parameters = bb.getBit();
		if (vol_control_parameters) {

			@SuppressWarnings("unused")
			int chroma_format = bb.getBits(2); // unsigned int(2)
			vol.lowDelay = bb.getBit();
			boolean vbv_parameters = bb.getBit();
			if (vbv_parameters) {
				// 79 bits: bit rate and buffer size halves, the latter buffer size half of 3 bits
				// with no marker after it, and the occupancy halves of 11 and 15 bits
				bb.getBits(15); // first_half_bit_rate
				Mpeg4Utils.checkMarkerBit(bb);
				bb.getBits(15); // latter_half_bit_rate
				Mpeg4Utils.checkMarkerBit(bb);
				bb.getBits(15); // first_half_vbv_buffer_size
				Mpeg4Utils.checkMarkerBit(bb);
				bb.getBits(3); // latter_half_vbv_buffer_size
				bb.getBits(11); // first_half_vbv_occupancy
				Mpeg4Utils.checkMarkerBit(bb);
				bb.getBits(15); // latter_half_vbv_occupancy
				Mpeg4Utils.checkMarkerBit(bb);
			}
		}

		// Two bits index Shape in declaration order, so 0 is RECT and 3 is GREY.
		vol.shape = Shape.values()[bb.getBits(2)]; // unsigned int(2)

		if (vol.getShape() == Shape.GREY && video_object_layer_verid != 1) {
			@SuppressWarnings("unused")
			int video_object_layer_shape_extension = bb.getBits(4); // unsigned int(4)

		}

		Mpeg4Utils.checkMarkerBit(bb);
        vol.setTimeIncrementResolution(bb.getBits(16));
		Mpeg4Utils.checkMarkerBit(bb);

		// The fixed increment is read with the width computed from the resolution just stored, so
		// setTimeIncrementResolution must run first.
		boolean fixed_vop_rate = bb.getBit();
		if (fixed_vop_rate) {
            vol.timeIncrement = bb.getBits(vol.getTimeIncrementBits());
        } else {
            vol.timeIncrement = 1;
        }

        if (vol.getShape() == Shape.BIN_ONLY) {
            // no size fields are read for binary-only shape
        } else if (vol.getShape() == Shape.RECT) {
			Mpeg4Utils.checkMarkerBit(bb);
            // Thirteen bits each, so sizes range from 0 to 8191, separated by marker bits.
            vol.width = bb.getBits(13);
            Mpeg4Utils.checkMarkerBit(bb);
            vol.height = bb.getBits(13);
			Mpeg4Utils.checkMarkerBit(bb);
		}

        return vol;
	}
}
