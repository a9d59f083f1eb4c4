package app.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import java.io.File;

/**
 * Static helpers that pick the platform call for the running SDK level and fall back to the older
 * Resources or Context call below it.
 */
public class ContextCompat {

    /**
     * Guards the shared tempValue, which every pre-16 drawable lookup reuses.
     */
    private final static Object lock = new Object();
    private static TypedValue tempValue;

    public static final int getColor(Context context, int id) {
        // From 23 the Context call resolves the color against the context's theme. Older levels
        // use the unthemed Resources lookup.
        if (Build.VERSION.SDK_INT >= 23) {
            return ContextCompatApi23.getColor(context, id);
        }
        return context.getResources().getColor(id);
    }

    public static final Drawable getDrawable(Context context, int id) {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 21) {
            return ContextCompatApi21.getDrawable(context, id);
        } else if (sdk >= 16) {
            return context.getResources().getDrawable(id);
        } else {
            // Resolve the resource to its final id before loading the drawable.
            synchronized (lock) {
                if (tempValue == null) {
                    tempValue = new TypedValue();
                }
                // Passing true follows resource references, so resourceId holds the final id
                // rather than an alias.
                context.getResources().getValue(id, tempValue, true);
                id = tempValue.resourceId;
            }
            return context.getResources().getDrawable(id);
        }
    }

    public static File[] getExternalCacheDirs(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            return ContextCompatApi19.getExternalCacheDirs(context);
        }

        // Below 19 only the primary external storage is reported. That single element is null when
        // that storage is unavailable.
        return new File[]{context.getExternalCacheDir()};
    }


    public static File[] getExternalFilesDirs(Context context, String type) {
        if (Build.VERSION.SDK_INT >= 19) {
            return ContextCompatApi19.getExternalFilesDirs(context, type);
        }

        // Below 19 this is a one-element array. The element may be null.
        return new File[]{context.getExternalFilesDir(type)};
    }
}
