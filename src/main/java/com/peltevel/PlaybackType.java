/*
 * The kinds of playback; streaming is the only one.
 */
package com.peltevel;

enum PlaybackType {
    STREAM
}
