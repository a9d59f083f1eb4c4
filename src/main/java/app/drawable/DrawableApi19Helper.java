/*
 * A single pass-through to Drawable.isAutoMirrored, kept in its own class for SDK-guarded callers.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

/**
 * Only use this when SDK_INT is at least 19, where Drawable.isAutoMirrored can be called directly.
 */
class DrawableApi19Helper {
    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }
}
