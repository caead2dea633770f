/*
 * Command-line tool that reads each FRAME file whole and writes it as one frame into an AVI with
 * the given encoding and integer frame rate, stamping frame n at n/RATE seconds, then prints the
 * size of the finished file. The muxer is built once from the first three arguments and closed by
 * try-with-resources before its length is read.
 */
import com.norteto.avimuxer.AviMuxerBuilder;
import com.norteto.avimuxer.Encoding;
import com.norteto.avimuxer.Muxer;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/**
 * Muxes encoded frames, one frame per file, into an AVI:
 * java -cp target/classes examples/FramesToAvi.java ENCODING RATE OUT.avi FRAME...
 */
public class FramesToAvi {
    public static void main( String[] args ) throws Exception {
        if( args.length < 4 ) {
            System.err.println( "usage: FramesToAvi MJPEG|MPEG4|H264 RATE OUT.avi FRAME..." );
            System.exit( 2 );
        }
        int rate = Integer.parseInt( args[1] );
        Muxer muxer = new AviMuxerBuilder().encoding( Encoding.valueOf( args[0] ) )
                                           .framerate( rate, 1 )
                                           .open( new File( args[2] ) );
        try( muxer ) {
            for( int i = 3; i < args.length; i++ ) {
                byte[] frame = Files.readAllBytes( new File( args[i] ).toPath() );
                // 1000L keeps the product in long arithmetic; with RATE 25 the second frame is
                // stamped at 1000/25 = 40 ms.
                muxer.write( frame, new Date( ( i - 3 ) * 1000L / rate ) );
            }
        }
        System.out.println( args[2] + ": " + muxer.length() + " bytes" );
    }
}
