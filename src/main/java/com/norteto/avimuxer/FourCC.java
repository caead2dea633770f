package com.norteto.avimuxer;

/**
 * A four-character code, as RIFF uses for chunk ids, list types and codecs.
 */
final class FourCC {
    private final String fourCC;

    FourCC( String fourCC ) {
        // Refusing any other length here lets toInt always read exactly four characters.
        if( fourCC == null || fourCC.length() != 4 ) {
            throw new IllegalArgumentException( "FourCC must be exactly four characters: " + fourCC );
        }
        this.fourCC = fourCC;
    }

    /**
     * The characters packed first to last from the high byte down, so a big-endian writeInt puts
     * them on disk in order.
     */
    int toInt() {
        int value = 0;
        for( int i = 0; i < 4; i++ ) {
            // Only the low byte of each char is kept; "RIFF" packs to 0x52494646.
            value = ( value << Byte.SIZE ) | ( this.fourCC.charAt( i ) & 0xFF );
        }
        return value;
    }

    @Override
    public String toString() {
        return this.fourCC;
    }
}
