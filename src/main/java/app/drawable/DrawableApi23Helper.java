package app.drawable;

import android.graphics.drawable.Drawable;

/**
 * Only use this when SDK_INT is at least 23, where Drawable.setLayoutDirection can be called
 * directly.
 */
class DrawableApi23Helper {
    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        return drawable.setLayoutDirection(layoutDirection);
    }
}
