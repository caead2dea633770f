package com.norteto.video.parse.mjpeg.impl;

import java.nio.ByteBuffer;

public enum JpegMarker {
    SOI(0xD8), // Start of Image
    SOF0(0xC0), // Start Of Frame 0
    SOF2(0xC2); // Start Of Frame 2

    private final int code;

    private JpegMarker(int code) {
        this.code = code;
    }

    static int seekMarker(ByteBuffer bb) {
        int prev = 0;
        while (bb.hasRemaining()) {
            int cur = bb.get() & 0xff;
            // A byte after 0xFF marks a segment unless it is zero, which is a stuffed data byte,
            // or another 0xFF, which is a fill byte before the marker.
            if (prev == 0xff && cur != 0 && cur != 0xff) {
                return cur;
            }
            prev = cur;
        }
        return -1;

    }

    public boolean seek(ByteBuffer bb) {
        for (;;) {
            int marker = seekMarker(bb);
            if (marker < 0) {
                return false;
            }
            if (marker == this.code) {
                return true;
            }
        }
    }
}
