package com.lorretra.download;

/**
 * Layout resource ids. They must match the packaged layout entries.
 */
public final class R$layout {
    private R$layout() {
    }

    public static final int activity_main = 2131034112;
    public static final int activity_main2 = 2131034113;
    public static final int install_finish_toast_layout = 2131034114;
}
