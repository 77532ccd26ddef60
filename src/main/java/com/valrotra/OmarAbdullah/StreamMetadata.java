package com.valrotra.OmarAbdullah;

/**
 * A live stream's figures as its server's status page gives them. The screens compare with the
 * one empty() instance by identity to tell "no figures" from figures that happen to be zero.
 */
public class StreamMetadata {

    /**
     * This is the one sentinel. Another all-zero instance is not the same object, so it reads as
     * real figures that happen to be zero.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /**
     * Package-private, so code outside the package gets instances from this package or from
     * empty().
     */
    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * Always returns the same instance, which makes an identity check against it meaningful.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** What is on air now; empty, never null, when the server names nothing. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
