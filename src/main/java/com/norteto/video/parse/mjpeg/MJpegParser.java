/*
 * Treats every Motion JPEG frame as a key frame and takes its size from the first baseline
 * start-of-frame (SOF0) segment; without one, resolution stays null.
 */
package com.norteto.video.parse.mjpeg;

import com.norteto.video.parse.VideoInfo;
import com.norteto.video.parse.VideoParser;
import com.norteto.video.parse.mjpeg.impl.JpegMarker;

import java.awt.Dimension;
import java.nio.ByteBuffer;

public class MJpegParser extends VideoParser {

    @Override
    protected VideoInfo doParse(ByteBuffer data) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setKeyFrame(true);
        if (JpegMarker.SOF0.seek(data)) {
            // Right after the marker come segment length, sample precision, then height before
            // width, each read big-endian.
            short frameSize = data.getShort();
            byte precision = data.get();
            short height = data.getShort();
            short width = data.getShort();
            videoInfo.setResolution(new Dimension(width, height));
        }
        return videoInfo;
    }                    
}
