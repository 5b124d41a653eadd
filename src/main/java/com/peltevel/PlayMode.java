/*
 * Whether tracks play in list order or in a shuffled order.
 */
package com.peltevel;

enum PlayMode {
    SEQUENTIAL, SHUFFLE
}
