/*
 * Writes an AVI file with one video stream through a RandomAccessFile. open lays out the RIFF 'AVI
 * ' list with the hdrl headers (avih, then an strl list holding strh and strf) and starts the movi
 * list. write appends one 00dc chunk per frame, and close ends movi, appends the idx1 index and
 * fixes the RIFF size. Index entries stay in memory until close. Each header chunk remembers its
 * offset on first write, so later calls can seek back, overwrite it and restore the file pointer;
 * open must come first and close last.
 */
package com.norteto.avimuxer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

final class AviMuxerImpl implements AviMuxer {

    private static final FourCC RIFF = new FourCC( "RIFF" );
    private static final FourCC AVI = new FourCC( "AVI " );
    private static final FourCC LIST = new FourCC( "LIST" );
    private static final FourCC HDRL = new FourCC( "hdrl" );
    private static final FourCC AVIH = new FourCC( "avih" );
    private static final FourCC STRL = new FourCC( "strl" );
    private static final FourCC STRH = new FourCC( "strh" );
    private static final FourCC VIDS = new FourCC( "vids" );
    private static final FourCC STRF = new FourCC( "strf" );
    private static final FourCC MOVI = new FourCC( "movi" );
    private static final FourCC IDX1 = new FourCC( "idx1" );
    private static final FourCC STREAM_00DC = new FourCC( "00dc" );

    private int rate;
    private int scale;
    private int width;
    private int height;

    private final FourCC codec;

    // internal
    private final RandomAccessFile out;

    /**
     * Holds the idx1 entries, 16 bytes per frame, until close writes them as one chunk.
     */
    private final ByteArrayOutputStream index;

    private final DataOutput indexDataOutput;

    /**
     * Positions returned by startList point just past a list's size field, at its list type, which
     * endList uses to patch the size.
     */
    private long riffOffset;

    private long moviOffset;

    /**
     * Header offsets use 0 to mean not written yet; no header can start at 0 because the RIFF
     * header is there.
     */
    private long aviMainHeaderOffset;

    private long aviStreamHeaderOffset;

    private long bitmapInfoHeaderOffset;

    private int frames;
    private long length;

    AviMuxerImpl( int rate, int scale, int width, int height, FourCC codec, File file ) throws IOException {
        this.rate = rate;
        this.scale = scale;
        this.width = width;
        this.height = height;
        this.codec = codec;
        this.out = new RandomAccessFile( file, "rw" );
        // Mode rw keeps an existing file's bytes, so a longer file from an earlier run is cut.
        this.out.setLength( 0 );
        this.index = new ByteArrayOutputStream();
        this.indexDataOutput = new DataOutputStream( this.index );
    }

    public void open() throws IOException {
        this.riffOffset = startList( RIFF, AVI );
        long hdrlOffset = startList( LIST, HDRL );
        writeAviMainHeader();
        long strlOffset = startList( LIST, STRL );
        writeAviStreamHeader();
        writeBitmapInfoHeader();
        endList( strlOffset );
        endList( hdrlOffset );
        this.moviOffset = startList( LIST, MOVI );
        // The first frame chunk starts here, 4 bytes past moviOffset, so its index offset is 4.
        this.length = this.out.getFilePointer();
    }

    public void write( byte[] data, Date currentTime, boolean keyFrame ) throws IOException {
        // The entry is added before the chunk, with length as the chunk's start; this relies on
        // length equalling the file pointer, which open and each write maintain.
        addToIndex( STREAM_00DC, keyFrame, this.length, data.length );
        writeChunk( STREAM_00DC, data );
        this.frames++;
        this.length = this.out.getFilePointer();
    }

    @Override
    public void setFramerate( int rate, int scale ) throws IOException {
        this.rate = rate;
        this.scale = scale;
        // Only avih and strh carry the rate, so strf is left alone; the pointer is saved because
        // the header writers seek away from the end.
        long filePointer = this.out.getFilePointer();
        writeAviMainHeader();
        writeAviStreamHeader();
        this.out.seek( filePointer );
    }

    @Override
    public void setResolution( int width, int height ) throws IOException {
        // Returning early when nothing changed avoids rewriting three headers for every parsed
        // frame.
        if( width == this.width && height == this.height ) return;

        this.width = width;
        this.height = height;
        long filePointer = this.out.getFilePointer();
        writeAviMainHeader();
        writeAviStreamHeader();
        writeBitmapInfoHeader();
        this.out.seek( filePointer );
    }

    public void close() throws IOException {
        try {
            // Order matters: movi is closed before idx1 so its size excludes the index, and RIFF
            // is closed after it so its size covers the index. Only then are the headers rewritten
            // with the final frame count.
            endList( this.moviOffset );
            writeOldAviIndex();
            endList( this.riffOffset );
            // update header
            writeAviMainHeader();
            writeAviStreamHeader();
        } finally {
            this.out.close();
        }
    }

    @Override
    public long length() {
        // Current end plus the idx1 chunk that close will append: 8 header bytes and 16 per entry,
        // so 10 frames add 168. This is the final file size, since close rewrites the headers in
        // place.
        return this.length + 8L + 16 * this.frames;
    }

    private void writeFourCC( final FourCC fourCC ) throws IOException {
        this.out.writeInt( fourCC.toInt() );
    }

    /**
     * RandomAccessFile writes big-endian, so values are byte-reversed into the little-endian order
     * RIFF uses; FourCCs go through writeFourCC without reversal.
     */
    private void writeInteger( final int v ) throws IOException {
        this.out.writeInt( Integer.reverseBytes( v ) );
    }

    private void writeShort( final int v ) throws IOException {
        this.out.writeShort( Short.reverseBytes( (short)v ) );
    }

    private void writeChunk( FourCC fourCC, byte[] data ) throws IOException {
        writeFourCC( fourCC );
        writeInteger( data.length );
        this.out.write( data );
        // RIFF chunks are word aligned, so odd-length data gets a pad byte that neither the chunk
        // size nor the index size counts.
        if( data.length % 2 == 1 ) this.out.writeByte( 0 ); // padding
    }

    private long startList( FourCC id, FourCC listType ) throws IOException {
        writeFourCC( id );
        // Size placeholder; the returned position is just past it, so endList finds it at position
        // - 4, and the size counts the list type and everything after it.
        writeInteger( -1 ); // will be filled later
        long position = this.out.getFilePointer();
        writeFourCC( listType );
        return position;
    }

    private void endList( long position ) throws IOException {
        long newpos = this.out.getFilePointer();
        this.out.seek( position - 4 );
        // For example, the strl list holding strh (8 + 56) and strf (8 + 40) gets the size 4 + 64
        // + 48 = 116.
        writeInteger( (int)( newpos - position ) );
        this.out.seek( newpos );
    }

    private void writeAviMainHeader() throws IOException {
        if( this.aviMainHeaderOffset == 0 ) {
            this.aviMainHeaderOffset = this.out.getFilePointer();
        } else { // update
            this.out.seek( this.aviMainHeaderOffset );
        }
        writeFourCC( AVIH );
        writeInteger( 56 ); // Chunk size: Size of the AVIMAINHEADER structure
        // Microseconds per frame, computed in long to avoid int overflow; rate 25, scale 1 gives
        // 40000.
        writeInteger( (int)( 1000000L * this.scale / this.rate ) );
        writeInteger( 0 ); // Maximum data rate of the file in bytes per second
        writeInteger( 0 ); // Block size; set to 0
        writeInteger( 0x100+0x10 ); // Flag bitfield [0x110]
        // Zero when open writes the header; close rewrites it with the real count.
        writeInteger( this.frames );
        writeInteger( 0 ); // Initial frame for interleaved files
        writeInteger( 1 ); // Number of streams
        writeInteger( 1024 * 1024 ); // Suggested buffer size for reading the file
        writeInteger( this.width );
        writeInteger( this.height );
        writeInteger( 0 ); // Reserved
        writeInteger( 0 ); // Reserved
        writeInteger( 0 ); // Reserved
        writeInteger( 0 ); // Reserved
    }

    private void writeAviStreamHeader() throws IOException {
        if( this.aviStreamHeaderOffset == 0 ) {
            this.aviStreamHeaderOffset = this.out.getFilePointer();
        } else { // update
            this.out.seek( this.aviStreamHeaderOffset );
        }
        writeFourCC( STRH );
        writeInteger( 56 ); // Chunk size: Size of the AVISTREAMHEADER structure
        writeFourCC( VIDS );
        writeFourCC( this.codec );
        writeInteger( 0 ); // Flags
        writeInteger( 0 ); // Reserved
        writeInteger( 0 ); // Initial frames (for audio)
        // Playback rate is rate / scale frames per second, for example 30000 / 1001.
        writeInteger( this.scale );
        writeInteger( this.rate );
        writeInteger( 0 ); // Start time of stream
        writeInteger( this.frames );
        writeInteger( 1024 * 1024 ); // Suggested buffer size
        writeInteger( -1 ); // Quality indicator (0..10,000)
        writeInteger( 0 ); // Size of samples
        writeInteger( 0 ); // Frame left and frame top
        // Written as 16-bit values, which is why the builder limits width and height to
        // Short.MAX_VALUE.
        writeShort( this.width ); // Frame right
        writeShort( this.height ); // Frame bottom
    }

    private void writeBitmapInfoHeader() throws IOException {
        if( this.bitmapInfoHeaderOffset == 0 ) {
            this.bitmapInfoHeaderOffset = this.out.getFilePointer();
        } else { // update
            this.out.seek( this.bitmapInfoHeaderOffset );
        }
        writeFourCC( STRF );
        writeInteger( 40 ); // Chunk size: Size of the BITMAPINFOHEADER structure
        writeInteger( 40 ); // biSize
        writeInteger( this.width ); // biWidth
        writeInteger( this.height ); // biHeight
        writeShort( 1 ); // biPlanes
        writeShort( 24 ); // biBitCount
        writeFourCC( this.codec ); // biCompression
        // Three bytes per pixel, to match the 24-bit count above.
        writeInteger( this.width * this.height * 3 ); // biSizeImage
        writeInteger( 0 ); // biXPelsPerMeter
        writeInteger( 0 ); // biYPelsPerMeter
        writeInteger( 0 ); // biClrUsed
        writeInteger( 0 ); // biClrImportant
    }

    private void addToIndex( final FourCC chunkId, boolean keyFrame, long position, int size )
            throws IOException {
        this.indexDataOutput.writeInt( chunkId.toInt() );
        // keyframe flag 0x10, already byte-swapped to little endian
        int flags = keyFrame ? 0x10000000 : 0;
        this.indexDataOutput.writeInt( flags );
        int offset = (int)( position - this.moviOffset );
        // DataOutputStream writes big-endian, so offset and size are reversed to little-endian,
        // while the chunk id is written as is, like writeFourCC.
        this.indexDataOutput.writeInt( Integer.reverseBytes( offset ) );
        this.indexDataOutput.writeInt( Integer.reverseBytes( size ) );
    }

    private void writeOldAviIndex() throws IOException {
        writeChunk( IDX1, this.index.toByteArray() );
    }

}
