package com.peltevel;

// Kind of a track, as named in R.array.Audio45900_track_types
enum TrackType {
    ASSET, FILE, STREAM;

    boolean isLiveStream() {
        return this == STREAM;
    }
}
