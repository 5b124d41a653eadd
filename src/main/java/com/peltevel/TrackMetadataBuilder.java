/*
 * Mutable builder that collects track tags through chained setters, then creates a TrackMetadata
 * from the values set.
 */
package com.peltevel;

final class TrackMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    /**
     * Each setter returns this so calls chain; tags never set stay null, and a second call for the
     * same tag overwrites the first.
     */
    TrackMetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    TrackMetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    TrackMetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    TrackMetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    TrackMetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    TrackMetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Every call creates a new instance from the current values.
     */
    TrackMetadata build() {
        return new TrackMetadata(this.title, this.artist, this.album, this.year, this.duration, this.genre);
    }
}
