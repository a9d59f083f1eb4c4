package app.drawable;

import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Chooses one implementation per SDK level at class load. Each level extends the previous one, so
 * a method it does not override keeps the older behavior.
 */
public final class DrawableCompat {
    //----------------------------------------------------------------------
    // Compatibility implementation of the core Drawable methods

    /**
     * Interface definition for the implementation of {@link DrawableCompat} APIs.
     */
    interface DrawableCompatImpl {
        boolean isAutoMirrored(Drawable d);
        boolean setLayoutDirection(Drawable drawable, int layoutDirection);
    }

    /**
     * Default Base implementation of {@link DrawableCompatImpl}.
     */
    static class DrawableCompatBaseImpl implements DrawableCompatImpl {

        /**
         * Returns false to report that the layout direction was not applied.
         */
        @Override
        public boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            // No op
            return false;
        }

        @Override
        public boolean isAutoMirrored(Drawable d) {
            // Below 19 a drawable is always reported as not auto-mirrored.
            return false;
        }
    }

    /**
     * API 11 implementation of {@link DrawableCompat}.
     */
    static class DrawableCompatApi11 extends DrawableCompatBaseImpl {
        // no-op
    }

    /**
     * API 17 implementation of {@link DrawableCompat}.
     */
    static class DrawableCompatApi17 extends DrawableCompatApi11{
        @Override
        public boolean setLayoutDirection(
                Drawable drawable, int layoutDirection) {
            // On 17 to 22 the setter is reached through reflection. This returns false when the
            // method cannot be found or invoked.
            return DrawableCompatJellybeanMr1.setLayoutDirectionReflective(
                    drawable, layoutDirection);
        }
    }

    /**
     * API 19 implementation of {@link DrawableCompat}.
     */
    static class DrawableCompatApi19 extends DrawableCompatApi17 {
        @Override
        public boolean isAutoMirrored(Drawable d) {
            // From 19 the drawable's own auto-mirrored flag is read.
            return DrawableApi19Helper.isAutoMirrored(d);
        }
    }

    /**
     * API 21 implementation of {@link DrawableCompat}.
     */
    static class DrawableCompatApi21 extends DrawableCompatApi19 {
        // no-op
    }

    /**
     * API23 implementation of {@link DrawableCompat}.
     */
    static class DrawableCompatApi23 extends DrawableCompatApi21 {
        @Override
        public boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            // From 23 the platform method is called directly and its result is passed through.
            return DrawableApi23Helper.setLayoutDirection(drawable, layoutDirection);
        }
    }

    /**
     * Assigned once in the static block below and never changed afterwards.
     */
    static DrawableCompatImpl impl;
    static {
        // Check the highest level first, so a device gets the most specific implementation it
        // supports.
        final int version = Build.VERSION.SDK_INT;
        if (version >= 23) {
            impl = new DrawableCompatApi23();
        } else if (version >= 21) {
            impl = new DrawableCompatApi21();
        } else if (version >= 19) {
            impl = new DrawableCompatApi19();
        } else if (version >= 17) {
            impl = new DrawableCompatApi17();
        } else if (version >= 11) {
            impl = new DrawableCompatApi11();
        } else {
            impl = new DrawableCompatBaseImpl();
        }
    }
    public static boolean isAutoMirrored(Drawable drawable) {
        return impl.isAutoMirrored(drawable);
    }

    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        return impl.setLayoutDirection(drawable, layoutDirection);
    }
}
