/*
 * Supported video codecs, each with the FourCC written into the AVI headers when no explicit
 * FourCC overrides it.
 */
package com.norteto.avimuxer;

public enum Encoding {

    MJPEG( "MJPG" ),
    MPEG4( "XVID" ),
    H264( "H264" ),
    UNKNOWN( "CCCC" );

    private final FourCC fourCC;

    private Encoding( String fourCC ) {
        this.fourCC = new FourCC( fourCC );
    }

    public String getDefaultFourCC() {
        return this.fourCC.toString();
    }

    FourCC getFourCC() {
        return this.fourCC;
    }

}
