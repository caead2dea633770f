/*
 * Fills a VideoInfo from an H.264 byte stream: key frame when any IDR slice NAL unit appears,
 * resolution from the first sequence parameter set.
 */
package com.norteto.video.parse.h264;

import com.norteto.video.parse.VideoInfo;
import com.norteto.video.parse.VideoParser;

import java.awt.Dimension;
import java.nio.ByteBuffer;

public class H264Parser extends VideoParser {
    
    @Override
    protected VideoInfo doParse(ByteBuffer data) {
        VideoInfo videoInfo = new VideoInfo();
        boolean isKeyFrame = NalUnitType.IDR_SLICE.seek(data);
        videoInfo.setKeyFrame(isKeyFrame);
        // The IDR search can run to the end of the buffer, so the SPS search restarts at byte
        // zero.
        data.rewind();
        if (NalUnitType.SPS.seek(data)) {
            SequenceParameterSet sps = SequenceParameterSet.parse(data);
            videoInfo.setResolution(new Dimension(sps.getWidth(), sps.getHeight()));
        }
        return videoInfo;
    }            
}
