/*
 * Checks Mpeg4Parser on hand-built MPEG-4 Visual frames, where the resolution comes from a VOL
 * header and the coding type and key-frame status from the VOP after it. One test reuses a single
 * parser across two frames to show that a frame without a VOL yields no resolution. The other
 * checks that a VOL carrying VBV parameters still gives the resolution.
 */
package com.norteto.video.parse.mpeg4;

import com.norteto.video.parse.CodingType;
import com.norteto.video.parse.VideoInfo;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Mpeg4ParserTest {

    @Test
    void readsResolutionFromTheVolAndCodingTypeFromTheVop() {
        Mpeg4Parser parser = new Mpeg4Parser();
        VideoInfo first = parser.parse(bytes(0, 0, 1, 0x20, 0x00, 0xc4, 0x8d, 0x88, 0x00, 0xcd, 0x05, 0x84, 0x12, 0x14, 0x43,
                                             0, 0, 1, 0xb6, 0x10, 0xf0));
        assertEquals(new Dimension(176, 144), first.getResolution());
        assertEquals(CodingType.I, first.getCodingType());
        assertTrue(first.isKeyFrame());

        // Second call on the same parser with only a VOP: the resolution is null rather than the
        // earlier 176x144, and the B frame is not key.
        VideoInfo next = parser.parse(bytes(0, 0, 1, 0xb6, 0x90, 0xf0));
        assertNull(next.getResolution());
        assertEquals(CodingType.B, next.getCodingType());
        assertFalse(next.isKeyFrame());
    }

    @Test
    void readsAVolThatCarriesVbvParameters() {
        // A longer VOL with VBV parameters that must still give 176x144, followed by the same
        // I-VOP as the first test.
        VideoInfo info = new Mpeg4Parser().parse(bytes(0, 0, 1, 0x20, 0x00, 0xc4, 0x8d, 0xc0, 0x00, 0x43, 0xe8, 0x40, 0x00, 0x68,
                                                       0x00, 0x83, 0xe8, 0x90, 0x01, 0x9a, 0x0b, 0x08, 0x24, 0x28, 0x87,
                                                       0, 0, 1, 0xb6, 0x10, 0xf0));
        assertEquals(new Dimension(176, 144), info.getResolution());
        assertTrue(info.isKeyFrame());
    }

    /**
     * Narrows each int to a byte so values above 0x7f can be written in hex without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
