package com.peltevel;

// The play and repeat modes that AudioService hands to a new playlist
final class PlaybackSettings {
    final PlayMode playMode;
    final RepeatMode repeatMode;

    PlaybackSettings(PlayMode playMode, RepeatMode repeatMode) {
        this.playMode = playMode;
        this.repeatMode = repeatMode;
    }
}
