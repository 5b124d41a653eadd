/*
 * Immutable holder of six tag strings for a track, created through TrackMetadataBuilder; artist,
 * album and year have getters.
 */
package com.peltevel;

// Tags of a track, as read by MediaMetadataRetriever (null when missing)
final class TrackMetadata {
    /**
     * One shared instance with every field null, returned by empty() instead of a new object per
     * call.
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    TrackMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getArtist() {
        return this.artist;
    }

    String getAlbum() {
        return this.album;
    }

    String getYear() {
        return this.year;
    }
}
