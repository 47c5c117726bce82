package com.privinor.popularsong2017;

/**
 * How podcast episodes are played: streamed from their URI, or from the cache once downloaded.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
