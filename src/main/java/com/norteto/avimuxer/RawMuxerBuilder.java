/*
 * Opens a RawMuxer on the file; with no settings, there is nothing to validate.
 */
package com.norteto.avimuxer;

import java.io.File;
import java.io.IOException;

public final class RawMuxerBuilder implements MuxerBuilder {
    @Override
    public Muxer open( File outputFile ) throws IOException {
        return new RawMuxer( outputFile );
    }
}
