/*
 * Enum with one constant, AUTOMATIC, as its playlist load mode.
 */
package com.peltevel;

enum PlaylistLoadMode {
    AUTOMATIC
}
