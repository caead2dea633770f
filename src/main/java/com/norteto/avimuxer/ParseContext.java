/*
 * Pairs a VideoParser with the resolution policy that goes with it. Each known encoding gets a new
 * parser and the parsed policy. UNKNOWN gets one shared context whose parser reads nothing and
 * whose policy is notSet.
 */
package com.norteto.avimuxer;

import com.norteto.video.parse.VideoInfo;
import com.norteto.video.parse.VideoParser;
import com.norteto.video.parse.h264.H264Parser;
import com.norteto.video.parse.mjpeg.MJpegParser;
import com.norteto.video.parse.mpeg4.Mpeg4Parser;

import java.nio.ByteBuffer;

final class ParseContext {
    /**
     * Shared by every create call for an encoding without a parser, so the builder's default
     * context and encoding(UNKNOWN) get the same instance.
     */
    private static final ParseContext NO_PARSER =
            new ParseContext( new NullVideoParser(), ResolutionPolicy.notSet() );

    public static ParseContext create( Encoding encoding ) {
        switch( encoding ) {
            case MPEG4:
                return new ParseContext( new Mpeg4Parser() );
            case MJPEG:
                return new ParseContext( new MJpegParser() );
            case H264:
                return new ParseContext( new H264Parser() );
            default:
                return NO_PARSER;
        }
    }

    private final ResolutionPolicy resolutionPolicy;
    private final VideoParser parser;

    /**
     * A real parser reports frame sizes, so its context uses the parsed policy.
     */
    private ParseContext( VideoParser parser ) {
        this( parser, ResolutionPolicy.parsed() );
    }

    private ParseContext( VideoParser parser, ResolutionPolicy resolutionPolicy ) {
        this.parser = parser;
        this.resolutionPolicy = resolutionPolicy;
    }

    public VideoParser getParser() {
        return this.parser;
    }

    public ResolutionPolicy getResolution() {
        return this.resolutionPolicy;
    }

    // Does not parse anything; reports every frame as a key frame
    private static class NullVideoParser extends VideoParser {
        @Override
        protected VideoInfo doParse( ByteBuffer buffer ) {
            VideoInfo info = new VideoInfo();
            // Every frame counts as a key frame, so each idx1 entry gets the key-frame flag.
            info.setKeyFrame( true );
            return info;
        }

    }

}
