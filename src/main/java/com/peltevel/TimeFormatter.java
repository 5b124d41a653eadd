/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.peltevel;

import java.util.Locale;

final class TimeFormatter {

    // Milliseconds as "m:ss"
    static String format(int milliseconds) {
        // Negatives clamp to zero; for example 75500 ms gives 75 s, shown as 1:15.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
