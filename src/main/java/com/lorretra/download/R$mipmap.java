package com.lorretra.download;

/**
 * Mipmap resource ids. They must match the packaged resource table.
 */
public final class R$mipmap {
    private R$mipmap() {
    }

    public static final int ic_launcher = 2131099648;
}
