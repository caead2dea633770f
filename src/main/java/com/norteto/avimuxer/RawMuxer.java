/*
 * Writes each frame's bytes straight to the file with no container, ignoring timestamps. It counts
 * the bytes written, so length equals the file size.
 */
package com.norteto.avimuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

final class RawMuxer implements Muxer {
    private final OutputStream out;
    private long length;

    RawMuxer( File output ) throws IOException {
        this.out = new FileOutputStream( output );
        this.length = 0L;
    }

    @Override
    public void write( byte[] bytes, Date timeStamp ) throws IOException {
        this.out.write( bytes );
        this.length += bytes.length;
    }

    @Override
    public void close() throws IOException {
        this.out.close();
    }

    @Override
    public long length() {
        return this.length;
    }
}
