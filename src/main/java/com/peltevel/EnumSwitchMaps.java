/*
 * Maps each enum constant's ordinal to a small case number starting at 1, for PlayMode,
 * PlaylistStatus, PlayerState and RepeatMode, so switches can branch on ints. Constants that are
 * not listed keep 0.
 */
package com.peltevel;

final class EnumSwitchMaps {
    /**
     * Each array is sized from values().length, so every ordinal of its enum is in range.
     */
    static final int[] playMode = new int[PlayMode.values().length];
    static final int[] playlistStatus;
    static final int[] playerState;
    static final int[] repeatMode;

    static {
        // A constant missing from the enum at run time raises NoSuchFieldError. Catching it per
        // entry leaves that slot at 0 and still fills the others.
        try {
            playMode[PlayMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playMode[PlayMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        playlistStatus = new int[PlaylistStatus.values().length];
        try {
            playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        playerState = new int[PlayerState.values().length];
        try {
            // Example: PlayerState.Paused gets 4 whatever its ordinal is, so
            // playerState[Paused.ordinal()] == 4.
            playerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            playerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
