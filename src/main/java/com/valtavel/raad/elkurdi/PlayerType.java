package com.valtavel.raad.elkurdi;

/**
 * How the player reaches a track.
 */
public enum PlayerType {
    STREAM
}
