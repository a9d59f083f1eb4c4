package com.lorretra.download;

/**
 * Dimension resource ids. The values must match the packaged resource table.
 */
public final class R$dimen {
    private R$dimen() {
    }

    public static final int activity_horizontal_margin = 2130837504;
    public static final int activity_vertical_margin = 2130837505;
}
