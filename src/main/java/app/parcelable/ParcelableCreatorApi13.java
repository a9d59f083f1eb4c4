package app.parcelable;

import android.os.Parcelable;

class ParcelableCreatorApi13 {
    /**
     * Returns a creator that also implements the class-loader overload.
     */
    static <T> Parcelable.Creator<T> newClassLoaderCreator(ParcelableCreatorCallbacks<T> callbacks) {
        return new ClassLoaderCreatorAdapter<>(callbacks);
    }
}
