package com.norteto.video.parse.mpeg4;

import com.norteto.video.parse.CodingType;
import com.norteto.video.parse.VideoInfo;
import com.norteto.video.parse.VideoParser;
import com.norteto.video.parse.mpeg4.impl.StartCode;
import com.norteto.video.parse.mpeg4.impl.VideoObjectLayer;
import com.norteto.video.parse.mpeg4.impl.VideoObjectPlane;
import com.norteto.video.parse.mpeg4.impl.VideoObjectPlaneParser;

import java.awt.Dimension;
import java.nio.ByteBuffer;

public class Mpeg4Parser extends VideoParser {

    /**
     * Holds the most recent layer header; it is replaced on each call that finds one.
     */
    private VideoObjectLayer vol;

    private final VideoObjectPlaneParser vopParser = new VideoObjectPlaneParser();

    @Override
    protected VideoInfo doParse(ByteBuffer data) {
        VideoInfo videoInfo = new VideoInfo();
        if (StartCode.VOL_START.seek(data)) {
            vol = VideoObjectLayer.parse(data);
            videoInfo.setResolution(new Dimension(vol.getWidth(), vol.getHeight()));
        } else {
            // A failed layer search reads to the end, so the plane search restarts at byte zero.
            data.rewind();
        }

        if (StartCode.VOP_START.seek(data)) {
            VideoObjectPlane vop = getVopParser().parse(data);
            videoInfo.setCodingType(vop.getCodingType());
            videoInfo.setKeyFrame(vop.getCodingType() == CodingType.I);
        }
        return videoInfo;
    }

    private VideoObjectPlaneParser getVopParser() {
        return vopParser;
    }        
}
