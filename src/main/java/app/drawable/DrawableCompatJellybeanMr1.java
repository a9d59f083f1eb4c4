package app.drawable;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Sets a drawable's layout direction by calling Drawable.setLayoutDirection(int) through reflection.
 */
class DrawableCompatJellybeanMr1 {
    private static final String TAG = "DrawableCompatJellybeanMr1";

    /**
     * Stays null when the lookup failed or an earlier invoke threw. After that every call returns
     * false.
     */
    private static Method setLayoutDirectionMethod;
    private static boolean reflectionInitialized;

    public static boolean setLayoutDirectionReflective(Drawable drawable, int layoutDirection) {
        // The lookup is tried only once. A failed lookup still marks initialization done, so it is
        // not repeated.
        if (!reflectionInitialized) {
            try {
                setLayoutDirectionMethod = Drawable.class.getDeclaredMethod(
                        "setLayoutDirection", int.class);
                setLayoutDirectionMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i(TAG, "Failed to retrieve setLayoutDirection(int) method", e);
            }
            reflectionInitialized = true;
        }

        if (setLayoutDirectionMethod != null) {
            try {
                setLayoutDirectionMethod.invoke(drawable, layoutDirection);
                // True means the reflective call completed. It says nothing about the drawable's
                // own return value.
                return true;
            } catch (Exception e) {
                Log.i(TAG, "Failed to invoke setLayoutDirection(int) via reflection", e);
                // Dropping the method after any invoke failure stops later calls from retrying it.
                setLayoutDirectionMethod = null;
            }
        }
        return false;
    }
}
