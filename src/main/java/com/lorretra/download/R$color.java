package com.lorretra.download;

/**
 * Color resource ids. Each value must match the id in the packaged resource table.
 */
public final class R$color {
    private R$color() {
    }

    public static final int colorAccent = 2130771968;
    public static final int colorPrimary = 2130771969;
    public static final int colorPrimaryDark = 2130771970;
}
