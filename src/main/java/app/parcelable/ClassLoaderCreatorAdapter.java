package app.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

class ClassLoaderCreatorAdapter<T> implements Parcelable.ClassLoaderCreator<T> {
    private final ParcelableCreatorCallbacks<T> delegate;

    public ClassLoaderCreatorAdapter(ParcelableCreatorCallbacks<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T createFromParcel(Parcel in) {
        // The single-argument form has no loader to forward, so null is passed.
        return delegate.createFromParcel(in, null);
    }

    @Override
    public T[] newArray(int size) {
        return delegate.newArray(size);
    }

    @Override
    public T createFromParcel(Parcel in, ClassLoader loader) {
        // Forwards whatever loader the platform supplies, including null.
        return delegate.createFromParcel(in, loader);
    }
}
