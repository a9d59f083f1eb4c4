package com.lorretra.download;

/**
 * View ids used with findViewById. The values must match the packaged layouts.
 */
public final class R$id {
    private R$id() {
    }

    public static final int activity_main = 2130968576;
    public static final int btn_install = 2130968577;
    public static final int cancelImageView = 2130968578;
    public static final int contentTextView = 2130968579;
    public static final int openTextView = 2130968580;
}
