/*
 * Checks that H264Parser reports a key frame of 320x240 for a frame made of an SPS followed by an
 * IDR slice. Both tests build that frame through one helper and differ only in the SPS bytes.
 */
package com.norteto.video.parse.h264;

import com.norteto.video.parse.VideoInfo;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class H264ParserTest {

    @Test
    void idrSliceAfterAThreeByteStartCodeIsKey() {
        assertKeyFrameOf320x240(0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x0d, 0xd9, 0x01, 0x41, 0xfb, 0x01, 0x10, 0x00, 0x00, 0x03);
    }

    @Test
    void spsWithPicOrderCntType1IsRead() {
        assertKeyFrameOf320x240(0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x0d, 0xd5, 0xda, 0x44, 0x05, 0x07, 0xec, 0x04, 0x40, 0x00);
    }

    /** Parses the SPS followed by an IDR slice after the three-byte start code 00 00 01. */
    private static void assertKeyFrameOf320x240(int... sps) {
        byte[] frame = new byte[sps.length + 6];
        for (int i = 0; i < sps.length; i++) {
            frame[i] = (byte) sps[i];
        }
        // The six appended bytes, a three-byte start code and the start of an IDR slice, are
        // placed right after the SPS; frame was sized sps.length + 6 to hold them.
        System.arraycopy(new byte[]{0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84}, 0, frame, sps.length, 6);
        VideoInfo info = new H264Parser().parse(frame);
        assertTrue(info.isKeyFrame());
        assertEquals(new Dimension(320, 240), info.getResolution());
    }
}
