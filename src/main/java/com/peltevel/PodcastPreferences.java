package com.peltevel;

import android.content.Context;

final class PodcastPreferences {
    // Nothing sets another playback type
    static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.STREAM;
    }
}
