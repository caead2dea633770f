package com.norteto.video.parse.h264;

import com.norteto.video.parse.impl.BitBuffer;

import java.nio.ByteBuffer;

class H264Utils {
    
    /**
     * Value of start code prefix
     */
    private static final int START_CODE_PREFIX = 0x01;
    

    /**
     * Checks for the Start Code Prefix, the sequence
     * <code>0x00 0x00 0x01</code>, in the input buffer; the four-byte form
     * <code>0x00 0x00 0x00 0x01</code> ends with it, so both are found.
     * <p/>
     * If the sequence is present, then current position to read next NAL unit
     * byte equals to the position right after the last byte of the sequence.
     * <p/>
     * If not, returns false and the buffer has been read to its end.
     *
     * @param bb  the buffer to check for the specified sub-sequence
     * @return <code>true</code> sub-sequence is present in <code>bb</code>
     */
    public static boolean seekStartCodePrefix(ByteBuffer bb) {
        // Starting at -1 keeps leading one bits in the window, so the masked value equals 1 only
        // after two zero bytes followed by 0x01.
        int firstBytes = -1;
        while (bb.hasRemaining()) {
            // Each byte shifts in from the right; the mask keeps a three-byte window.
            firstBytes = (firstBytes << Byte.SIZE) | (bb.get() & 0xff);
            if ((firstBytes & 0xFFFFFF) == START_CODE_PREFIX) {
                return true;
            }
        }
        return false;
    }

    /**
     * The low five bits of the NAL header byte hold the unit type.
     */
    public static int getNalUnitType(ByteBuffer bb) {
        return bb.get() & 0x1F;
    }
    
    public static void skipExpGolomb(BitBuffer bb) {
        getExpGolombUnsigned(bb);
    }
    
    /**
     * Counts leading zero bits k, then reads k more bits; for example bits 00101 give k=2, value
     * 3+1=4.
     */
    public static int getExpGolombUnsigned(BitBuffer bb) {
        int k = 0;
        while (!bb.getBit()) {
            k += 1;
        }
        return (1 << k) - 1 + bb.getBits(k);
    }

    public static int getExpGolombSigned(BitBuffer bb) {
        int code_num = getExpGolombUnsigned(bb);
        // Maps code numbers 1,2,3,4 to 1,-1,2,-2, and 0 to 0.
        return (code_num % 2 == 0 ? -1 : 1) * ((code_num + 1) / 2);
    }

    private H264Utils() {    
    }

}
