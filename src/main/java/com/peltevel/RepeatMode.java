/*
 * Three repeat settings for playback: off, one track, or all tracks.
 */
package com.peltevel;

enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
