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
        this.owner.audioService = (AudioService)((CacheBinder)iBinder).getService();
        this.owner.serviceBound = true;
        this.owner.updateSeekBar();
        Audio45900.access$3900();
        if (this.owner.audioService.getState() == PlayerState.Paused) {
            Audio45900.access$6400(this.owner);
        }
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist servicePlaylist = this.owner.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                if (this.owner.playlist.matches(servicePlaylist)) {
                    this.owner.playlist = servicePlaylist;
                    this.owner.audioService.refresh();
                    this.owner.audioService.configure(Audio45900.access$4600());
                    Audio45900.access$4600();
                    PlaylistAdapter adapter = (PlaylistAdapter)this.owner.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.refresh();
                this.owner.audioService.configure(Audio45900.access$4600());
            }
            Audio45900.access$4600();
            if (this.owner.needsInitialSync) {
                Audio45900.access$7200(this.owner);
                Audio45900.access$7300(this.owner);
            }
        }
        Audio45900.access$6700(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.owner.serviceBound = false;
    }
}
