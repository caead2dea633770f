/*
 * Mutable result of one parse call, filled by the codec parsers through its setters. Fields a
 * parser does not find keep their defaults: resolution and coding type null, key frame false.
 */
package com.norteto.video.parse;

import java.awt.Dimension;

public final class VideoInfo {

    private Dimension resolution;
    private CodingType codingType;
    private boolean keyFrame;
    
    public Dimension getResolution() {
        return resolution;
    }

    public void setResolution(Dimension resolution) {
        this.resolution = resolution;
    }

    public CodingType getCodingType() {
        return codingType;
    }

    public void setCodingType(CodingType codingType) {
        this.codingType = codingType;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }            
}
