package com.prinerel.lagunarutolengkapmp3;

/**
 * How audio is played. The app plays every track through its own streaming player.
 */
public enum PlayerType {
    STREAM
}
