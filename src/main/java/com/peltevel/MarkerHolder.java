/*
 * Holds one shared MarkerType instance, created when this class loads.
 */
package com.peltevel;

final class MarkerHolder {
    public static final MarkerType marker = new MarkerType((byte) 0);
}
