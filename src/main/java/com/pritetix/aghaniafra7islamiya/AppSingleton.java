/*
 * Holder idiom: INSTANCE is created lazily and thread-safely when Holder is first initialised.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * App-wide state, created once on first use.
 */
public class AppSingleton {

    public static class Holder {
        public static final AppSingleton INSTANCE = new AppSingleton();
    }
}
