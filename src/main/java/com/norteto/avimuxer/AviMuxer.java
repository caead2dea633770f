package com.norteto.avimuxer;

import java.io.IOException;
import java.util.Date;

/**
 * <i>This object is not thread-safe.
 * Make sure, that it is used consistently from the same thread or use synchronization.</i>
 */
interface AviMuxer {
    
    /**
     * Opens the AVI container and writes the AVI headers.
     * 
     * @throws java.io.IOException if an error occurs
     */
    void open() throws IOException;
    
    /**
     * Writes the data as a new chunk and adds it to the index.
     * 
     * @param data            image data
     * @param currentTime     current time
     * @param keyFrame        whether the data is a key frame
     * @throws java.io.IOException if an error occurs
     */
    void write( byte[] data, Date currentTime, boolean keyFrame ) throws IOException;
    
    /**
     * Rewrites the main and stream headers in place with the new timing, then restores the file
     * pointer so later chunks continue where they left off.
     */
    void setFramerate( int rate, int scale ) throws IOException;
    
    void setResolution( int width, int height ) throws IOException;
    
    /**
     * Completes the index and the RIFF chunk and closes the AVI container.
     * 
     * @throws java.io.IOException if an error occurs
     */
    void close() throws IOException;

    /**
     * Returns the expected file size if closed now: the bytes written so far plus the index chunk.
     */
    long length();
}
