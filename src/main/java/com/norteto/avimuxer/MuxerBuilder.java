/*
 * Opens a Muxer writing to the given file, or rejects its configuration.
 */
package com.norteto.avimuxer;

import java.io.File;
import java.io.IOException;

public interface MuxerBuilder {

    Muxer open( File outputFile ) throws IllegalStateException, IOException;

}
