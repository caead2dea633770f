/*
 * Picture coding types; their declaration order maps two-bit coded values.
 */
package com.norteto.video.parse;

public enum CodingType {
     
    I,
    P,
    B,
    S;
}
