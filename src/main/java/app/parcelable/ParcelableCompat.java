package app.parcelable;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCompat {

    public static <T> Parcelable.Creator<T> newCreator(ParcelableCreatorCallbacks<T> callbacks) {
        // From 13 the creator also implements the class-loader overload, so the platform can pass
        // the loader through.
        if (Build.VERSION.SDK_INT >= 13) {
            return ParcelableCreatorApi13.newClassLoaderCreator(callbacks);
        }
        return new ParcelableCreatorAdapter<>(callbacks);
    }

    /**
     * Pre-13 creator. The loader handed to the callbacks is always null here.
     */
    static class ParcelableCreatorAdapter<T> implements Parcelable.Creator<T> {
        final ParcelableCreatorCallbacks<T> delegate;

        public ParcelableCreatorAdapter(ParcelableCreatorCallbacks<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T createFromParcel(Parcel source) {
            return delegate.createFromParcel(source, null);
        }

        @Override
        public T[] newArray(int size) {
            return delegate.newArray(size);
        }
    }
}
