package com.peltevel;

final class EnumSwitchMaps {
    static final int[] $SwitchMap$com$peltevel$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$peltevel$PlaylistError;
    static final int[] $SwitchMap$com$peltevel$PlayerState;
    static final int[] $SwitchMap$com$peltevel$RepeatMode;

    static {
        try {
            $SwitchMap$com$peltevel$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$peltevel$PlaylistError = new int[PlaylistError.values().length];
        try {
            $SwitchMap$com$peltevel$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peltevel$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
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
