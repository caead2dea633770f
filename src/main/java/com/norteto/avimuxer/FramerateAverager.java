/*
 * Estimates a whole frames-per-second rate from the first and last timestamps passed to update, in
 * milliseconds.
 */
package com.norteto.avimuxer;

import java.util.Date;

final class FramerateAverager {
    private int counter = 0;
    private Date first;
    private Date last;

    public FramerateAverager() {
    }

    public void update( Date timestamp ) {
        if( null == timestamp ) throw new NullPointerException( "Timestamp cannot be null" );
        if( this.counter == 0 ) {
            this.first = timestamp;
        } else {
            this.last = timestamp;
        }
        this.counter++;
    }

    public int getRate() {
        // Fewer than two frames, or no elapsed time, gives 25. Otherwise n-1 intervals over the
        // span are rounded: 11 frames over 400 ms give 25.
        if( this.counter <= 1 || this.last.equals( this.first ) ) return 25;
        int res = (int)( 1000.0 * ( this.counter-1 ) / ( this.last.getTime()-this.first.getTime() ) + 0.5 );
        // Spans so long that the rate rounds to 0, such as 2 frames 3 s apart, give 1.
        if( res <= 0 ) res = 1;
        return res;
    }
}
