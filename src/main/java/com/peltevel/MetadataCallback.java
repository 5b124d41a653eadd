package com.peltevel;

final class MetadataCallback
implements MetadataReceiver {
    final Audio45900 owner;
    final AudioItem item;

    MetadataCallback(Audio45900 audio45900, AudioItem audioItem) {
        this.owner = audio45900;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        Audio45900.access$4400(this.owner);
        this.owner.trackInfoTitle = this.item.getTitle();
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.getArtist();
            this.owner.trackInfoAlbum = trackMetadata.getAlbum();
            this.owner.trackInfoYear = trackMetadata.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoUrl = this.item.getUrl();
        Audio45900.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        Audio45900.access$5100(this.owner);
        this.owner.showDialog(2);
    }
}
