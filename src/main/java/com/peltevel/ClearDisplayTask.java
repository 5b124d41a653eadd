package com.peltevel;

final class ClearDisplayTask
implements Runnable {
    final Audio45900 owner;
    final AudioItem item;

    ClearDisplayTask(Audio45900 audio45900, AudioItem audioItem) {
        this.owner = audio45900;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio45900.access$4400(this.owner);
        Audio45900.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoUrl = this.item.getUrl();
        Audio45900.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
