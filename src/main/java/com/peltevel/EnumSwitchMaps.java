package com.peltevel;

final class EnumSwitchMaps {
    static final int[] $SwitchMap$com$peltevel$PlayMode = new int[PlayMode.values().length];
    static final int[] $SwitchMap$com$peltevel$PlaylistStatus;
    static final int[] $SwitchMap$com$peltevel$PlayerState;
    static final int[] $SwitchMap$com$peltevel$RepeatMode;

    static {
        try {
            $SwitchMap$com$peltevel$PlayMode[PlayMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlayMode[PlayMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$peltevel$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$peltevel$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$peltevel$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$peltevel$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$peltevel$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$peltevel$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
