/*
 * Finds NAL units by type code, the low five bits of the byte after a start code prefix; seek
 * moves from prefix to prefix and, on a match, leaves the position just after that header byte,
 * otherwise the buffer is exhausted.
 */
package com.norteto.video.parse.h264;

import java.nio.ByteBuffer;

/**
 * NAL unit types.
 */
enum NalUnitType {
    
    IDR_SLICE(5),
    SPS(7);
    
    private final int type;
    
    NalUnitType(int type) {
        this.type = type;
    }

    public boolean seek(ByteBuffer bb) {
        while (H264Utils.seekStartCodePrefix(bb)) {
            if (H264Utils.getNalUnitType(bb) == type) {
                return true;
            }
        }
        return false;
    }
}
