/*
 * An immutable snapshot of a stream server's listener counts, status, bitrate and current song
 * title, read through getters; empty() hands out one shared all-zero result for failed lookups.
 */
package com.peltevel;

// Status of a Shoutcast stream server, from its 7.html
final class MetadataResult {
    /**
     * One instance can serve every failure, since no field can change after construction.
     */
    private static final MetadataResult EMPTY = new MetadataResult(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The argument order is current listeners, status, peak, max, unique, bitrate, then title;
     * status sits second, so positional calls must follow this list.
     */
    MetadataResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    // The shared result of a failed lookup
    static MetadataResult empty() {
        return EMPTY;
    }

    int getStatus() {
        return this.status;
    }

    int getCurrentListeners() {
        return this.currentListeners;
    }

    int getUniqueListeners() {
        return this.uniqueListeners;
    }

    int getPeakListeners() {
        return this.peakListeners;
    }

    int getMaxListeners() {
        return this.maxListeners;
    }

    int getBitrate() {
        return this.bitrate;
    }

    String getSongTitle() {
        return this.songTitle;
    }
}
