/*
 * Handles Audio45900_PlaylistManager broadcasts on the main thread. A loaded or expanded playlist
 * is passed to the service and the screen, and the list is rebuilt. NOT_LOADED asks the screen to
 * expand the playlist. LOADED, SAVED and ERROR each hide the refresh progress, and ERROR also
 * shows a toast.
 */
package com.peltevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows the playlist that Audio45900_PlaylistManager loaded or expanded.
 */
final class PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio45900 owner;

    PlaylistManagerReceiver(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                || "com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The playlist is read from the manager's static current playlist, not from the
            // intent. When it is null, the screen keeps the playlist it already had.
            Playlist playlist = Audio45900_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                // The service gets the playlist before the screen's field and list are updated.
                Audio45900.syncServicePlaylist(this.owner, playlist);
                this.owner.playlist = playlist;
                this.owner.refreshListAdapter(this.owner.getListView());
            }
            // Only LOADED hides the progress here. After EXPANDED it stays up until a SAVED or
            // ERROR broadcast arrives.
            if (action.endsWith("PLAYLIST_LOADED")) {
                this.owner.hideRefreshProgress();
            }
        } else if ("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Missing, stale or unreadable: expand it afresh
            this.owner.expandPlaylist();
        } else if ("com.peltevel.Audio45900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            this.owner.hideRefreshProgress();
        } else if ("com.peltevel.Audio45900.PlaylistManager.broadcast.ERROR".equals(action)) {
            Toast.makeText(this.owner, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.owner.hideRefreshProgress();
        }
    }
}
