/*
 * An immutable track record: uri, title, description and type, plus album, artist and year, which
 * default to empty strings. The type decides whether the track is an asset, cacheable or
 * shareable, and isSameTrack compares tracks by type, uri and title only. It is written to and
 * read from a Parcel field by field.
 */
package com.peltevel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file or a live stream.
 */
public final class AudioItem implements Parcelable {

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    private final String album;
    private final String artist;
    private final String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        // This is the constructor for tracks built from the resource arrays, which carry no album,
        // artist or year, so those stay empty.
        this(uri, title, description, type, "", "", "");
    }

    AudioItem(String uri, String title, String description, TrackType type, String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    String getUri() {
        return this.uri;
    }

    String getTitle() {
        return this.title;
    }

    String getDescription() {
        return this.description;
    }

    TrackType getType() {
        return this.type;
    }

    String getAlbum() {
        return this.album;
    }

    String getArtist() {
        return this.artist;
    }

    String getYear() {
        return this.year;
    }

    boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    // Only remote files can be kept in the audio cache
    boolean isCacheable() {
        return this.type == TrackType.FILE;
    }

    // An asset's name means nothing outside the app
    boolean hasShareableUri() {
        return this.type != TrackType.ASSET;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls match through a == b and one null never matches; otherwise description, album,
        // artist and year are ignored, and a.uri and a.title must be non-null.
        return a == b || (a != null && b != null && a.type == b.type
                && a.uri.equals(b.uri) && a.title.equals(b.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must equal the read order in createFromParcel, since a Parcel
        // carries no field names.
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // The type travels as its enum name and is turned back into the enum by valueOf.
        out.writeString(this.type.name());
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
