/*
 * Checks that the raw muxer writes each frame's bytes straight after the previous one, with
 * nothing else in the file, and that length() reports the bytes written before close() is called.
 */
package com.norteto.avimuxer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RawMuxerBuilderTest {

    @Test
    void writesTheFramesBackToBack( @TempDir File dir ) throws IOException {
        File file = new File( dir, "frames.raw" );
        Muxer muxer = new RawMuxerBuilder().open( file );
        muxer.write( new byte[]{ 1, 2, 3 }, new Date( 0 ) );
        muxer.write( new byte[]{ 4, 5 }, new Date( 40 ) );
        // 3 + 2 bytes, counted while the muxer is still open.
        assertEquals( 5, muxer.length() );
        muxer.close();
        assertArrayEquals( new byte[]{ 1, 2, 3, 4, 5 }, Files.readAllBytes( file.toPath() ) );
    }
}
