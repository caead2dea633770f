/*
 * Tests that AviMuxerBuilder writes AVI files that can be read back. Most tests pass frames to the
 * mux helper, which stamps them 40 ms apart, closes the muxer and returns the file. The nested Avi
 * reader then checks the codec FourCC, the resolution copies in avih, strh and strf, the frame
 * counts, the timing fields and the idx1 key-frame flags. Other tests cover the averaged frame
 * rate, length() before close, and the builder's refusal of incomplete or out-of-range settings.
 */
package com.norteto.avimuxer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AviMuxerBuilderTest {

    // MPEG-4 Visual: a VOL header of 176x144 or 352x288, then a VOP start code and its coding type
    private static final byte[] VOL_176X144 = bytes( 0, 0, 1, 0x20, 0x00, 0xc4, 0x8d, 0x88, 0x00, 0xcd, 0x05, 0x84, 0x12, 0x14, 0x43 );
    private static final byte[] VOL_352X288 = bytes( 0, 0, 1, 0x20, 0x00, 0xc4, 0x8d, 0x88, 0x00, 0xcd, 0x0b, 0x04, 0x24, 0x14, 0x43 );
    private static final byte[] I_VOP = bytes( 0, 0, 1, 0xb6, 0x10, 0xf0 );
    private static final byte[] P_VOP = bytes( 0, 0, 1, 0xb6, 0x50, 0xf0 );
    // H.264: an SPS of 320x240, an IDR slice and a non-IDR slice, each after 00 00 00 01
    private static final byte[] SPS_320X240 = bytes( 0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x0d, 0xd9, 0x01, 0x41, 0xfb, 0x01, 0x10,
                                                     0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03, 0x03, 0x20, 0xf1, 0x42 );
    private static final byte[] IDR_SLICE = bytes( 0, 0, 0, 1, 0x65, 0x88, 0x84 );
    private static final byte[] NON_IDR_SLICE = bytes( 0, 0, 0, 1, 0x41, 0x9a, 0x38 );

    /**
     * JUnit creates a fresh directory for each test and injects it here.
     */
    @TempDir
    File dir;

    @Test
    void mjpegTakesResolutionFromSof0AndMarksEveryFrameKey() throws IOException {
        byte[] jpeg = jpeg( 48, 32 );
        Avi avi = mux( new AviMuxerBuilder().encoding( Encoding.MJPEG ).framerate( 25, 1 ), jpeg, jpeg, jpeg );
        // Offset 4 of strh is the stream handler FourCC, and offset 16 of strf is the bitmap
        // header's compression field.
        assertEquals( "MJPG", avi.fourCC( avi.data( "strh" ) + 4 ) );
        assertEquals( "MJPG", avi.fourCC( avi.data( "strf" ) + 16 ) );
        avi.assertResolution( 48, 32 );
        // avih offset 16 (total frames) and strh offset 32 (stream length) both count the three
        // frames written.
        assertEquals( 3, avi.u32( avi.data( "avih" ) + 16 ) );
        assertEquals( 3, avi.u32( avi.data( "strh" ) + 32 ) );
        // avih offset 0 is microseconds per frame: 1,000,000 / 25 = 40000.
        assertEquals( 40000, avi.u32( avi.data( "avih" ) ) );
        assertEquals( "KKK", avi.keyFlags() );
    }

    @Test
    void mpeg4TakesResolutionFromVolAndOnlyIVopsAreKey() throws IOException {
        // Frames alternate between a VOL plus I-VOP and a bare P-VOP, so key flags alternate K and
        // dot.
        Avi avi = mux( new AviMuxerBuilder().encoding( Encoding.MPEG4 ).framerate( 25, 1 ),
                       concat( VOL_176X144, I_VOP ), P_VOP, concat( VOL_176X144, I_VOP ), P_VOP );
        assertEquals( "XVID", avi.fourCC( avi.data( "strh" ) + 4 ) );
        avi.assertResolution( 176, 144 );
        assertEquals( "K.K.", avi.keyFlags() );
    }

    @Test
    void mpeg4DropsFramesBeforeTheFirstIVop() throws IOException {
        Avi avi = mux( new AviMuxerBuilder().encoding( Encoding.MPEG4 ).framerate( 25, 1 ).dropInitialNonKeyFrames( true ),
                       P_VOP, P_VOP, concat( VOL_176X144, I_VOP ), P_VOP );
        // The two leading P-VOPs come before any key frame and are dropped, so only two frames are
        // counted and indexed.
        assertEquals( 2, avi.u32( avi.data( "avih" ) + 16 ) );
        assertEquals( "K.", avi.keyFlags() );
    }

    @Test
    void h264TakesResolutionFromSpsAndIdrFramesAreKey() throws IOException {
        Avi avi = mux( new AviMuxerBuilder().encoding( Encoding.H264 ).framerate( 25, 1 ),
                       concat( SPS_320X240, IDR_SLICE ), NON_IDR_SLICE, NON_IDR_SLICE );
        assertEquals( "H264", avi.fourCC( avi.data( "strh" ) + 4 ) );
        avi.assertResolution( 320, 240 );
        assertEquals( "K..", avi.keyFlags() );
    }

    @Test
    void parsedResolutionFollowsTheStreamWhileAFixedOneWins() throws IOException {
        byte[][] frames = { concat( VOL_176X144, I_VOP ), P_VOP, concat( VOL_352X288, I_VOP ) };
        // Without a fixed resolution the headers hold the size from the last VOL seen, 352x288 in
        // the third frame; with resolution(64, 48) the parsed sizes are not used.
        mux( new AviMuxerBuilder().encoding( Encoding.MPEG4 ).framerate( 25, 1 ), frames ).assertResolution( 352, 288 );
        mux( new AviMuxerBuilder().encoding( Encoding.MPEG4 ).resolution( 64, 48 ).framerate( 25, 1 ), frames )
                .assertResolution( 64, 48 );
    }

    @Test
    void ownFourCCWithFixedResolutionMarksEveryFrameKey() throws IOException {
        // With a custom FourCC the payloads are arbitrary bytes, and the expected flags show each
        // frame marked as key.
        Avi avi = mux( new AviMuxerBuilder().fourCC( "abcd" ).resolution( 100, 50 ).framerate( 10, 1 ),
                       bytes( 1, 2, 3 ), bytes( 4, 5 ) );
        assertEquals( "abcd", avi.fourCC( avi.data( "strh" ) + 4 ) );
        assertEquals( "abcd", avi.fourCC( avi.data( "strf" ) + 16 ) );
        avi.assertResolution( 100, 50 );
        assertEquals( "KK", avi.keyFlags() );
    }

    @Test
    void averagedFramerateIsMeasuredFromTheTimestamps() throws IOException {
        File file = new File( this.dir, "avg.avi" );
        Muxer muxer = new AviMuxerBuilder().fourCC( "abcd" ).resolution( 8, 8 ).averageFramerate( true ).open( file );
        for( int i = 0; i < 5; i++ ) muxer.write( bytes( i ), new Date( 1000 + i * 100 ) );
        muxer.close();
        Avi avi = new Avi( file );
        // Timestamps run from 1000 to 1400 ms, 100 ms apart, giving 10 frames per second: strh
        // scale 1 and rate 10 at offsets 20 and 24, and 100000 microseconds per frame in avih.
        assertEquals( 1, avi.u32( avi.data( "strh" ) + 20 ) );
        assertEquals( 10, avi.u32( avi.data( "strh" ) + 24 ) );
        assertEquals( 100000, avi.u32( avi.data( "avih" ) ) );
    }

    @Test
    void lengthBeforeCloseIsTheFileSizeAfterClose() throws IOException {
        File file = new File( this.dir, "length.avi" );
        Muxer muxer = new AviMuxerBuilder().encoding( Encoding.MJPEG ).framerate( 25, 1 ).open( file );
        muxer.write( jpeg( 16, 16 ), new Date( 0 ) );
        // A second frame of only three bytes; length() taken before close must already equal the
        // final file size, including whatever close() still writes.
        muxer.write( bytes( 0xff, 0xd8, 0xff ), new Date( 40 ) );
        long length = muxer.length();
        muxer.close();
        assertEquals( file.length(), length );
    }

    @Test
    void incompleteOrWrongSettingsAreRefused() {
        File file = new File( this.dir, "refused.avi" );
        // This builder is reused by every check below, so settings made on it carry forward to
        // later assertions.
        AviMuxerBuilder complete = new AviMuxerBuilder().encoding( Encoding.MJPEG ).framerate( 25, 1 );
        // Encoding set but no frame rate.
        assertThrows( IllegalStateException.class,
                      () -> new AviMuxerBuilder().encoding( Encoding.MJPEG ).open( file ) );
        // A custom FourCC without a resolution.
        assertThrows( IllegalStateException.class,
                      () -> new AviMuxerBuilder().fourCC( "abcd" ).framerate( 25, 1 ).open( file ) );
        // A resolution with neither an encoding nor a FourCC.
        assertThrows( IllegalStateException.class,
                      () -> new AviMuxerBuilder().resolution( 8, 8 ).framerate( 25, 1 ).open( file ) );
        // Dropping initial non-key frames is refused for MJPEG at open; the call also leaves the
        // flag set on complete.
        assertThrows( IllegalStateException.class, () -> complete.dropInitialNonKeyFrames( true ).open( file ) );
        assertThrows( IllegalArgumentException.class, () -> complete.framerate( 0, 1 ) );
        assertThrows( IllegalArgumentException.class, () -> complete.resolution( 32767, 32767 ) );
        assertThrows( IllegalArgumentException.class, () -> complete.fourCC( "" ) );
        assertThrows( IllegalArgumentException.class, () -> complete.fourCC( "abcde" ) );
        assertThrows( NullPointerException.class, () -> complete.encoding( null ) );
    }

    /**
     * Writes the frames 40 ms apart, matching the 25 fps the tests configure, and reads the file
     * back only after try-with-resources has closed the muxer.
     */
    private Avi mux( AviMuxerBuilder builder, byte[]... frames ) throws IOException {
        File file = File.createTempFile( "mux", ".avi", this.dir );
        try( Muxer muxer = builder.open( file ) ) {
            for( int i = 0; i < frames.length; i++ ) muxer.write( frames[i], new Date( i * 40L ) );
        }
        return new Avi( file );
    }

    /**
     * ImageIO encodes a new, all-black image of the given size, so the bytes are a real JPEG whose
     * frame header carries the width and height.
     */
    private static byte[] jpeg( int width, int height ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "jpg", out );
        return out.toByteArray();
    }

    /**
     * Narrows each int to a byte so hex values above 0x7f need no casts; 0xc4 becomes -60.
     */
    private static byte[] bytes( int... values ) {
        byte[] result = new byte[values.length];
        for( int i = 0; i < values.length; i++ ) result[i] = (byte)values[i];
        return result;
    }

    /**
     * Returns a new array holding a then b, for example a VOL header followed by a VOP.
     */
    private static byte[] concat( byte[] a, byte[] b ) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy( a, 0, result, 0, a.length );
        System.arraycopy( b, 0, result, a.length, b.length );
        return result;
    }

    /**
     * Reads back an AVI written by the muxer: header fields, and the idx1 entries checked against
     * the chunks of the movi list.
     */
    private static final class Avi {
        private final byte[] data;
        private final ByteBuffer buffer;

        Avi( File file ) throws IOException {
            this.data = Files.readAllBytes( file.toPath() );
            // RIFF stores its integers little-endian.
            this.buffer = ByteBuffer.wrap( this.data ).order( ByteOrder.LITTLE_ENDIAN );
            // The RIFF size field counts every byte after the first 8.
            assertEquals( "RIFF", fourCC( 0 ) );
            assertEquals( this.data.length - 8, u32( 4 ) );
        }

        /** The position of the first chunk id or list type that reads id. */
        int find( String id ) {
            // ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
            // position in the file.
            return new String( this.data, StandardCharsets.ISO_8859_1 ).indexOf( id );
        }

        /** The position of the data of the first chunk with this id. */
        int data( String id ) {
            // Skips the 4-byte id and the 4-byte size.
            return find( id ) + 8;
        }

        String fourCC( int position ) {
            return new String( this.data, position, 4, StandardCharsets.ISO_8859_1 );
        }

        int u32( int position ) {
            return this.buffer.getInt( position );
        }

        /**
         * The size is stored three times: avih width and height at 32 and 36, the strh frame
         * rectangle's right and bottom as 16-bit values at 52 and 54, and strf width and height at
         * 4 and 8.
         */
        void assertResolution( int width, int height ) {
            assertEquals( width, u32( data( "avih" ) + 32 ) );
            assertEquals( height, u32( data( "avih" ) + 36 ) );
            assertEquals( width, this.buffer.getShort( data( "strh" ) + 52 ) );
            assertEquals( height, this.buffer.getShort( data( "strh" ) + 54 ) );
            assertEquals( width, u32( data( "strf" ) + 4 ) );
            assertEquals( height, u32( data( "strf" ) + 8 ) );
        }

        /** One letter per idx1 entry, K for a key frame; each entry must point at its chunk. */
        String keyFlags() {
            int movi = find( "movi" );
            // The 4 bytes before the movi list type are the list size, which counts from the type,
            // so movi plus that size is the position right after the list, where idx1 must start.
            int index = movi + u32( movi - 4 );
            assertEquals( "idx1", fourCC( index ) );
            StringBuilder flags = new StringBuilder();
            // The first chunk follows the 4-byte list type, and idx1 offsets are measured from the
            // list type, so movi plus an entry's offset must equal the chunk position.
            int chunk = movi + 4;
            // Each 16-byte entry holds the chunk id, flags, offset and size; the idx1 size field
            // limits the walk.
            for( int entry = index + 8; entry < index + 8 + u32( index + 4 ); entry += 16 ) {
                assertEquals( "00dc", fourCC( entry ) );
                assertEquals( chunk, movi + u32( entry + 8 ) );
                assertEquals( "00dc", fourCC( chunk ) );
                assertEquals( u32( chunk + 4 ), u32( entry + 12 ) );
                // Chunk data is padded to an even length: a 3-byte chunk advances 8 + 4 bytes.
                chunk += 8 + ( u32( chunk + 4 ) + 1 ) / 2 * 2;
                // 0x10 is the key-frame flag of an idx1 entry.
                flags.append( ( u32( entry + 4 ) & 0x10 ) != 0 ? 'K' : '.' );
            }
            // The chunk walk must end exactly at idx1, so the movi list holds no chunk that the
            // index leaves out.
            assertEquals( index, chunk );
            return flags.toString();
        }
    }
}
