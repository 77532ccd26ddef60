package com.valrotra.OmarAbdullah;

/**
 * How a podcast episode is played: streamed at once, or downloaded to the cache first.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
