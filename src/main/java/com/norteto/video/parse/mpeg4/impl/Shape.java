/*
 * Video object layer shapes, in the order of their two-bit code.
 */
package com.norteto.video.parse.mpeg4.impl;

public enum Shape {
    RECT,
    BIN,
    BIN_ONLY,
    GREY
    ;       
}
