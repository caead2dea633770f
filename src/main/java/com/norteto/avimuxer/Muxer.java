/*
 * Destination for timestamped video frames; length reports its output size in bytes.
 */
package com.norteto.avimuxer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;

public interface Muxer extends Closeable {

    void write( byte[] bytes, Date timeStamp ) throws IOException;

    void close() throws IOException;

    long length();

}
