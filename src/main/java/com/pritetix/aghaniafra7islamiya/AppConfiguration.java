/*
 * Holder idiom: INSTANCE is built when Holder is first loaded, and class initialisation makes that
 * lazy and thread-safe.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * App-wide configuration, created once on first use.
 */
public class AppConfiguration {

    public static class Holder {
        public static final AppConfiguration INSTANCE = new AppConfiguration();
    }
}
