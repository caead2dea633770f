/*
 * parse wraps the byte array in a buffer at position zero for each subclass's doParse.
 */
package com.norteto.video.parse;

import java.nio.ByteBuffer;

public abstract class VideoParser {
    
    public final VideoInfo parse(byte[] data) {
        return doParse(ByteBuffer.wrap(data));
    }
    
    protected abstract VideoInfo doParse(ByteBuffer data);
}
