/*
 * Immutable builder for AVI muxer settings: each setter returns a new instance that copies every
 * other field, so a shared builder never changes. Rate and scale use -1 for unset. Resolution is a
 * ResolutionPolicy that is fixed, parsed from frames, or not set. open runs validate, fills in
 * defaults for the unset rate, scale and FourCC, and passes the settings with the encoding's
 * parser to a MasterMuxer, which writes the file.
 */
package com.norteto.avimuxer;

import java.io.File;
import java.io.IOException;

public final class AviMuxerBuilder implements MuxerBuilder {
    private final boolean avgRate;
    private final Encoding encoding;
    private final FourCC fourCC;
    private final boolean dropINKF;
    private final ResolutionPolicy resolution;
    private final ParseContext parseContext;
    private final int rate;
    private final int scale;

    /**
     * Full constructor that every setter calls; it stores values as given and checks nothing,
     * leaving consistency to validate.
     */
    AviMuxerBuilder( int rate,
                     int scale,
                     ResolutionPolicy resolution,
                     boolean avgRate,
                     Encoding encoding,
                     FourCC fourCC,
                     boolean dropINKF,
                     ParseContext parseContext ) {
        this.rate = rate;
        this.scale = scale;
        this.resolution = resolution;
        this.avgRate = avgRate;
        this.encoding = encoding;
        this.fourCC = fourCC;
        this.dropINKF = dropINKF;
        this.parseContext = parseContext;
    }

    /**
     * Starts with every setting unset: rate and scale -1, resolution notSet, no FourCC, and the
     * UNKNOWN encoding with its parser-less context. validate therefore fails until a rate or
     * averaging, a resolution source and a codec are given.
     */
    public AviMuxerBuilder() {
        this( -1,
              -1,
              ResolutionPolicy.notSet(),
              false,
              Encoding.UNKNOWN,
              null,
              false,
              ParseContext.create( Encoding.UNKNOWN ) );
    }

    /**
     * Also turns averaging off, so whichever of framerate and averageFramerate(true) is called
     * last wins.
     */
    public AviMuxerBuilder framerate( int rate, int scale ) {
        if( rate <= 0 || scale <= 0 ) throw new IllegalArgumentException( "Frame rate and scale must be positive" );
        return new AviMuxerBuilder( rate,
                                    scale,
                                    this.resolution,
                                    false,
                                    this.encoding,
                                    this.fourCC,
                                    this.dropINKF,
                                    this.parseContext );
    }

    public AviMuxerBuilder averageFramerate( boolean averageRate ) {
        // Averaging replaces an explicit rate, so turning it on sets rate and scale back to the
        // unset marker of -1; turning it off keeps them.
        return new AviMuxerBuilder( averageRate ? -1 : this.rate,
                                    averageRate ? -1 : this.scale,
                                    this.resolution,
                                    averageRate,
                                    this.encoding,
                                    this.fourCC,
                                    this.dropINKF,
                                    this.parseContext );
    }

    /**
     * Width and height must fit in 16 bits because the stream header stores the frame rectangle as
     * shorts. 3 * width * height, the 24-bit image size written as an int, must not overflow; 1920
     * x 1080 gives 6,220,800. ResolutionPolicy rejects non-positive values.
     */
    public AviMuxerBuilder resolution( int width, int height ) {
        if( width > Short.MAX_VALUE || height > Short.MAX_VALUE || 3L * width * height > Integer.MAX_VALUE ) {
            throw new IllegalArgumentException( "Resolution is too big" );
        }

        ResolutionPolicy resolution = ResolutionPolicy.fixed( width, height );
        return new AviMuxerBuilder( this.rate,
                                    this.scale,
                                    resolution,
                                    this.avgRate,
                                    this.encoding,
                                    this.fourCC,
                                    this.dropINKF,
                                    this.parseContext );
    }

    /**
     * Replaces the parse context with the one for this encoding. An unset resolution takes the
     * context's policy: parsed for MPEG4, MJPEG and H264, still notSet for UNKNOWN. A policy
     * already chosen is kept.
     */
    public AviMuxerBuilder encoding( Encoding encoding ) {
        if( encoding == null ) throw new NullPointerException( "Encoding cannot be null" );
        ParseContext parseContext = ParseContext.create( encoding );
        ResolutionPolicy resolution = this.resolution == ResolutionPolicy.notSet()
                                      ? parseContext.getResolution()
                                      : this.resolution;
        return new AviMuxerBuilder( this.rate,
                                    this.scale,
                                    resolution,
                                    this.avgRate,
                                    encoding,
                                    this.fourCC,
                                    this.dropINKF,
                                    parseContext );
    }

    /**
     * An explicit FourCC takes precedence over the encoding's default at open; the string goes to
     * the FourCC constructor as is.
     */
    public AviMuxerBuilder fourCC( String fourCC ) {
        return new AviMuxerBuilder( this.rate,
                                    this.scale,
                                    this.resolution,
                                    this.avgRate,
                                    this.encoding,
                                    new FourCC( fourCC ),
                                    this.dropINKF,
                                    this.parseContext );
    }

    public AviMuxerBuilder dropInitialNonKeyFrames( boolean dropINKF ) {
        return new AviMuxerBuilder( this.rate,
                                    this.scale,
                                    this.resolution,
                                    this.avgRate,
                                    this.encoding,
                                    this.fourCC,
                                    dropINKF,
                                    this.parseContext );
    }

    /**
     * Checks run in order and the first failure is thrown: no rate without averaging, resolution
     * still notSet, neither FourCC nor a known encoding, dropping initial non-key frames with any
     * encoding but MPEG4.
     */
    void validate() throws IllegalStateException {
        // framerate
        if( this.rate == -1 && !this.avgRate ) throw new IllegalStateException( "Frame rate must be set" );
        // resolution
        if( this.resolution == ResolutionPolicy.notSet() ) throw new IllegalStateException( "Resolution must be set" );
        // codec
        if( this.fourCC == null && this.encoding == Encoding.UNKNOWN ) {
            throw new IllegalStateException( "FourCC or encoding must be set" );
        }
        // dropINKF
        if( this.dropINKF && this.encoding != Encoding.MPEG4 ) {
            throw new IllegalStateException( "DropNonKeyFrames is implemented for MPEG4 only" );
        }
    }

    @Override
    public Muxer open( File outputFile ) throws IllegalStateException, IOException {
        validate();
        // With averaging on, rate and scale are still -1 here, so 25/1 is written as a placeholder
        // until MasterMuxer sets the averaged rate at close.
        int rate = this.rate != -1 ? this.rate: 25;
        int scale = this.scale != -1 ? this.scale: 1;
        // validate ensures the encoding is known whenever no FourCC was given, so its default can
        // be used.
        FourCC fourCC = this.fourCC != null ? this.fourCC: this.encoding.getFourCC();
        return new MasterMuxer( rate, scale, resolution, fourCC, outputFile, avgRate, dropINKF, parseContext.getParser() );
    }

    boolean isAvgRate() {
        return this.avgRate;
    }

    boolean isDropINKF() {
        return this.dropINKF;
    }

    Encoding getEncoding() {
        return this.encoding;
    }

    FourCC getFourCC() {
        return this.fourCC;
    }

    /**
     * For the notSet and parsed policies these report 1, the placeholder size both hold.
     */
    int getHeight() {
        return this.resolution.getHeight();
    }

    int getRate() {
        return this.rate;
    }

    int getScale() {
        return this.scale;
    }

    int getWidth() {
        return this.resolution.getWidth();
    }

}
