/*
 * Stateless token class; only code in this package can create it, through the byte constructor.
 */
package com.peltevel;

public final class MarkerTypeB {
    private MarkerTypeB() {}

    MarkerTypeB(byte unused) {
        this();
    }
}
