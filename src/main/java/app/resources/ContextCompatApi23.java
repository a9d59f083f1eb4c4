package app.resources;

import android.content.Context;

/**
 * Holds the API 23 Context.getColor call. Only call it when SDK_INT is at least 23.
 */
class ContextCompatApi23 {
    /**
     * Calls {@link Context#getColor(int)}.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
