/*
 * Connects Audio45900 to its playback service and reconciles playlists. If the service already
 * holds a non-empty playlist that matches the activity's, the activity adopts the service's copy.
 * If the service has none, the activity's playlist is pushed to it. In every case the seek bar and
 * mode indicators are refreshed, and a paused player starts the time blink.
 */
package com.peltevel;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection
implements ServiceConnection {
    final Audio45900 owner;

    PlayerServiceConnection(Audio45900 audio45900) {
        this.owner = audio45900;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.owner.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        this.owner.serviceBound = true;
        this.owner.updateSeekBar();
        if (this.owner.audioService.getState() == PlayerState.Paused) {
            Audio45900.startTimeBlink(this.owner);
        }
        // audioService was just assigned, so in practice only a null activity playlist skips
        // reconciliation.
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist servicePlaylist = this.owner.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                // A service playlist that does not match is left alone: neither side is replaced
                // and the service is not reconfigured.
                if (this.owner.playlist.matches(servicePlaylist)) {
                    this.owner.playlist = servicePlaylist;
                    this.owner.audioService.refresh();
                    // In both branches refresh runs before configure is called with the static
                    // initialState.
                    this.owner.audioService.configure(Audio45900.initialState);
                    PlaylistAdapter adapter = (PlaylistAdapter)this.owner.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.refresh();
                this.owner.audioService.configure(Audio45900.initialState);
            }
            // needsInitialSync rebuilds the list view and the seek bar after the playlist may have
            // changed.
            if (this.owner.needsInitialSync) {
                this.owner.refreshListAdapter(this.owner.getListView());
                this.owner.updateSeekBar();
            }
        }
        Audio45900.updateModeIndicators(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the bound flag is cleared; audioService keeps its reference.
        this.owner.serviceBound = false;
    }
}
