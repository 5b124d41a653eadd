/*
 * Player states; a new Playlist starts as Stopped.
 */
package com.peltevel;

enum PlayerState {
    Preparing, Stopped, Playing, Paused
}
