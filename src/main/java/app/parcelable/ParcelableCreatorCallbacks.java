package app.parcelable;

import android.os.Parcel;

/**
 * Callbacks behind the creators. The loader argument may be null, so implementations must handle
 * it.
 */
public interface ParcelableCreatorCallbacks<T> {

    T createFromParcel(Parcel in, ClassLoader loader);

    T[] newArray(int size);
}
