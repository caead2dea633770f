/*
 * Sits in front of an AviMuxer. Each frame is parsed to learn its size and whether it is a key
 * frame. The header resolution follows the parsed size when the policy is parsed, and frames
 * before the first key frame can be dropped. Timestamps feed an optional averager whose rate
 * replaces the header rate at close.
 */
package com.norteto.avimuxer;

import com.norteto.video.parse.VideoInfo;
import com.norteto.video.parse.VideoParser;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Date;

final class MasterMuxer implements Muxer {
    private final AviMuxer aviMuxer;
    private final FramerateAverager averager;
    private final ResolutionPolicy resolution;
    private final boolean dropInitialNKF;
    private boolean keyFrameFound;
    private final VideoParser parser;

    MasterMuxer( int rate,
                 int scale,
                 ResolutionPolicy resolution,
                 FourCC fourCC,
                 File outputFile,
                 boolean averageFramerate,
                 boolean dropInitialNKF,
                 VideoParser parser
    ) throws IOException {
        this( new AviMuxerImpl( rate, scale, resolution.getWidth(), resolution.getHeight(), fourCC, outputFile ),
              resolution,
              averageFramerate,
              dropInitialNKF,
              parser );
    }

    MasterMuxer( AviMuxer aviMuxer,
                 ResolutionPolicy resolution,
                 boolean averageFramerate,
                 boolean dropInitialNKF,
                 VideoParser parser
    ) throws IOException {
        this.aviMuxer = aviMuxer;
        this.resolution = resolution;
        this.averager = averageFramerate ? new FramerateAverager() : null;
        this.dropInitialNKF = dropInitialNKF;
        this.keyFrameFound = false;
        this.parser = parser;
        // Opening here writes the headers as soon as the muxer exists, so write may follow
        // construction directly.
        aviMuxer.open();
    }

    @Override
    public long length() {
        return this.aviMuxer.length();
    }

    @Override
    public void close() throws IOException {
        // The averaged rate is set with scale 1 before close, so the final headers carry it.
        if( this.averager != null ) this.aviMuxer.setFramerate( this.averager.getRate(), 1 );
        this.aviMuxer.close();
    }

    @Override
    public void write( byte[] data, Date timestamp ) throws IOException {
        VideoInfo info = this.parser.parse( data );
        Dimension resolution = info.getResolution();
        // Compared by identity with the shared parsed instance; with a fixed size, whatever the
        // parser reports is ignored.
        if( resolution != null && this.resolution == ResolutionPolicy.parsed() ) {
            this.aviMuxer.setResolution( resolution.width, resolution.height );
        }
        // Sticky: once a key frame is seen, every later frame is written.
        this.keyFrameFound |= info.isKeyFrame();
        // Updated before the drop check, so dropped frames still count toward the averaged rate.
        if( this.averager != null ) this.averager.update( timestamp );
        if( !this.dropInitialNKF || this.keyFrameFound ) {
            this.aviMuxer.write( data, timestamp, info.isKeyFrame() );
        }
    }

}
