/*
 * Stateless token class; only code in this package can create it, through the byte constructor.
 */
package com.peltevel;

public final class MarkerType {
    private MarkerType() {}

    MarkerType(byte unused) {
        this();
    }
}
