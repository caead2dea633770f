/*
 * Reads the two-bit coding type at the start of a video object plane header: 0 is I, 1 P, 2 B and
 * 3 S, by CodingType order.
 */
package com.norteto.video.parse.mpeg4.impl;

import com.norteto.video.parse.CodingType;
import com.norteto.video.parse.impl.BitBuffer;

import java.nio.ByteBuffer;

public class VideoObjectPlaneParser {
    
    public VideoObjectPlane parse(ByteBuffer data) {
        BitBuffer bb = new BitBuffer(data);
        CodingType codingType = CodingType.values()[bb.getBits(2)];
        return new VideoObjectPlane(codingType);
    }        
}
