/*
 * Handles a stream status result for an item. It closes the lookup dialog, builds the track info
 * text and opens the info dialog. A non-empty result adds the current song under the item title
 * plus a block of status lines; a null or empty result shows only the item's title. Artist, album
 * and year are always blank here.
 */
package com.peltevel;

final class MetadataResultHandler
implements MetadataListener {
    final Audio45900 owner;
    final AudioItem item;

    MetadataResultHandler(Audio45900 audio45900, AudioItem audioItem) {
        this.owner = audio45900;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataResult(MetadataResult metadataResult) {
        this.owner.removeDialog(Audio45900.DIALOG_TRACK_LOOKUP);
        this.owner.asyncTask = null;
        // The check against MetadataResult.empty() uses !=, which compares references, not equals.
        if (metadataResult != null && metadataResult != MetadataResult.empty()) {
            // With the platform line separator, the title becomes the item title, a blank line,
            // then the song title. An empty song title leaves the item title alone.
            String lineSeparator = System.getProperty("line.separator");
            if (metadataResult.getSongTitle().length() > 0) {
                this.owner.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + metadataResult.getSongTitle();
            } else {
                this.owner.trackInfoTitle = this.item.getTitle();
            }
            // Builds five lines: the online or offline string (a nonzero status picks online),
            // then current and unique listeners, peak listeners, max listeners and bitrate, each
            // filled from a string resource format.
            this.owner.trackInfoShoutcast = new StringBuilder()
                    .append(metadataResult.getStatus() != 0 ? this.owner.getString(R.string.metadata_status_online)
                    : this.owner.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.owner.getString(R.string.metadata_current_listeners, metadataResult.getCurrentListeners(),
                    metadataResult.getUniqueListeners())).append(lineSeparator)
                    .append(this.owner.getString(R.string.metadata_peak_listeners, metadataResult.getPeakListeners())).append(lineSeparator)
                    .append(this.owner.getString(R.string.metadata_max_listeners, metadataResult.getMaxListeners())).append(lineSeparator)
                    .append(this.owner.getString(R.string.metadata_bitrate, metadataResult.getBitrate())).toString();
        } else {
            // Without usable status the shoutcast block is cleared, so no figures from an earlier
            // lookup remain.
            this.owner.trackInfoTitle = this.item.getTitle();
            this.owner.trackInfoShoutcast = "";
        }
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(Audio45900.DIALOG_TRACK_INFO);
    }
}
