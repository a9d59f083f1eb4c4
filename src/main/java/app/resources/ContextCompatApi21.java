/*
 * Pass-through to Context.getDrawable, which loads the resource using the context's current theme.
 */
package app.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Holds the API 21 Context.getDrawable call. Only call it when SDK_INT is at least 21.
 */
class ContextCompatApi21 {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
