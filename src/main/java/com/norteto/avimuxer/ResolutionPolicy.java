/*
 * Width and height pair whose two shared instances act as markers. notSet and parsed both hold 1
 * by 1 and differ only by identity, so callers compare them with ==. fixed creates a new instance
 * that must be positive in both dimensions.
 */
package com.norteto.avimuxer;

final class ResolutionPolicy {
    private static final ResolutionPolicy NOT_SET = new ResolutionPolicy( 1, 1 );
    private static ResolutionPolicy PARSED = new ResolutionPolicy( 1, 1 );

    public static ResolutionPolicy fixed( int width, int height ) {
        return new ResolutionPolicy( width, height );
    }

    public static ResolutionPolicy notSet() {
        return NOT_SET;
    }

    public static ResolutionPolicy parsed() {
        return PARSED;
    }

    private int height;
    private int width;

    private ResolutionPolicy( int width, int height ) {
        if( width <= 0 || height <= 0 ) throw new IllegalArgumentException( "Width and height must be positive" );
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }
}
