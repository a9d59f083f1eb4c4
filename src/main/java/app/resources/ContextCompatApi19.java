/*
 * Two pass-throughs that return one directory per storage volume, primary first; an entry may be
 * null when that volume is unavailable.
 */
package app.resources;

import android.content.Context;

import java.io.File;

/**
 * Holds the API 19 Context calls. Only call them when SDK_INT is at least 19.
 */
class ContextCompatApi19 {
    public static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
