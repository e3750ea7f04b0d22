package com.pritetix.aghaniafra7islamiya;

/**
 * The largest bitmap a hardware canvas takes, as first measured by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
