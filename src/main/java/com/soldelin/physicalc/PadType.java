/*
 * Names the kinds of pads, containers and elements; the constants carry no data or behaviour.
 */
package com.soldelin.physicalc;

public enum PadType {
    SQRTPAD,
    FRACTIONPAD,
    INDICESPAD,
    BRACKETPAD,
    PREOPPAD,
    FRACTIONCONTAINER,
    INDICESCONTAINER,
    CMOELEMENT,
    TEXTELEMENT,
    WINDOWCONTAINER,
    NUMBERELEMENT,
    PADELEMENT,
    EMPTYPAD,
    VALUEELEMENT,
    CONJUGATECONTAINER,
    CONJUGATEPAD,
    MATRIXCONTAINER,
    MATRIXPAD
}
