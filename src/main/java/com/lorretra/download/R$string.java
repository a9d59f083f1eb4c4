package com.lorretra.download;

/**
 * String resource ids. Each value has to match the packaged string table, so changing a number
 * makes getString return another string or fail. The private constructor prevents instantiation.
 */
public final class R$string {
    private R$string() {
    }

    public static final int app_name = 2131165184;
    public static final int download_error = 2131165185;
    public static final int install_complete = 2131165186;
    public static final int install_error = 2131165187;
    public static final int install_error_old_version = 2131165188;
    public static final int install_error_older_sdk = 2131165189;
    public static final int install_finished_toast_content = 2131165190;
    public static final int install_finished_toast_open = 2131165191;
    public static final int memu_drag_install_already_install = 2131165192;
    public static final int memu_drag_install_downloading = 2131165193;
    public static final int memu_drag_install_fail = 2131165194;
    public static final int memu_drag_install_not_compatible = 2131165195;
    public static final int network_error_text = 2131165196;
    public static final int xyaz_ad_no_open = 2131165197;
}
