/*
 * Immutable holder of a video object plane's coding type; the package-private constructor limits
 * creation to this package.
 */
package com.norteto.video.parse.mpeg4.impl;

import com.norteto.video.parse.CodingType;

public class VideoObjectPlane {
    
    private final CodingType codingType;
    
    VideoObjectPlane(CodingType codingType) {
        this.codingType = codingType;
    }

    public CodingType getCodingType() {
        return codingType;
    }        
}
