/*
 * Holds no methods; AdNetwork.loadAdIntoGroup takes one as a parameter.
 */
package com.peltevel;

interface AdCallback {
}
