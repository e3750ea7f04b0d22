/*
 * Turns milliseconds into the player's minutes-and-seconds text, dropping partial seconds. An hour
 * gives "60:00", since minutes never wrap into hours.
 */
package com.pritetix.aghaniafra7islamiya;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", for example 75000 as "1:15".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
