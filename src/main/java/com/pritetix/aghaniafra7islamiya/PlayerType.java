/*
 * STREAM is the only constant, so valueOf on any other stored name throws.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * How tracks are played by default; stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    STREAM
}
