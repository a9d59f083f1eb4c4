package com.lorretra.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorretra.download.event.DownloadMessageEvent;

/**
 * Binder interface for sending download events across processes. Both sides must use the same
 * descriptor and transaction code.
 */
public interface DownloadAidlInterface extends IInterface {
    void sendEvent(DownloadMessageEvent downloadMessageEvent) throws RemoteException;

    public static abstract class Stub extends Binder implements DownloadAidlInterface {

        private static class Proxy implements DownloadAidlInterface{

            private IBinder remote;
            Proxy(IBinder binder) {
                remote = binder;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendEvent(DownloadMessageEvent event) throws RemoteException {
                // Both parcels come from the pool and are returned in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The receiver checks this token before reading anything else, so it must be
                    // written first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        // A 1 or 0 presence flag comes before the event so the receiver can tell a
                        // null event from a written one.
                        _data.writeInt(1);
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call that blocks until the remote side replies.
                    remote.transact(Stub.TRANSACTION_sendEvent, _data, _reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /**
         * Has to match the token the receiving stub checks. Otherwise every call is rejected.
         */
        private static final String DESCRIPTOR = "com.lorretra.download.IDownloadAidlInterface";
        /**
         * Transaction code for sendEvent. It must equal the code the receiver dispatches on.
         */
        private static final int TRANSACTION_sendEvent = IBinder.FIRST_CALL_TRANSACTION;
        public static DownloadAidlInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Inside the same process this returns the local object, so calls skip parceling.
            // Other processes get a Proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DownloadAidlInterface))) {
                return ((DownloadAidlInterface) iin);
            }
            return new DownloadAidlInterface.Stub.Proxy(obj);
        }

    }
}
