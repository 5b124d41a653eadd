/*
 * Closes the track lookup dialog and opens the track info dialog for one item, using only the
 * item's title and description.
 */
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
        this.owner.removeDialog(Audio45900.DIALOG_TRACK_LOOKUP);
        // Clearing the task and the pending item marks the lookup as finished. Artist, album, year
        // and shoutcast are blanked so nothing from an earlier track remains.
        this.owner.asyncTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio45900.DIALOG_TRACK_INFO);
    }
}
