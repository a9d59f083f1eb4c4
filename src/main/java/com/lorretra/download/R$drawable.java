package com.lorretra.download;

/**
 * Drawable resource ids. Each value must match the packaged resource table, otherwise lookups load
 * the wrong resource or fail.
 */
public final class R$drawable {
    private R$drawable() {
    }

    public static final int btn_cancel = 2130903040;
    public static final int cancel = 2130903041;
    public static final int install_finish_toast_shape = 2130903042;
    public static final int market_icon_large = 2130903043;
    public static final int market_icon_small = 2130903044;
    public static final int notification_icon = 2130903045;
    public static final int open_app_shape = 2130903046;
}
