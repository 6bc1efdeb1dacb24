/*
 * Single-constant enum: every PlayerType value is STREAM.
 */
package com.jaldevio.airport;

/**
 * How the player gets a track's audio. STREAM plays it straight from its source.
 */
public enum PlayerType {
    STREAM
}
