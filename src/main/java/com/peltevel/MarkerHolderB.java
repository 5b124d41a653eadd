/*
 * Holds one shared MarkerTypeB instance, created when this class loads.
 */
package com.peltevel;

final class MarkerHolderB {
    public static final MarkerTypeB marker = new MarkerTypeB((byte) 0);
}
