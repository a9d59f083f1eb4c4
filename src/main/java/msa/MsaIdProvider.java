/*
 * Declares a Binder interface for an identifier service, plus a stub that decodes incoming calls.
 * A service extends MsaIdStub and implements the six methods; onTransact maps each transaction
 * code to one method and writes its answer into the reply parcel. Codes and DESCRIPTOR must match
 * what the calling side writes, or calls fail the interface check or reach the wrong method.
 */
package msa;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the MSA id service: the device's OAID, VAID and AAID.
 */
public interface MsaIdProvider extends IInterface {
    String getOAID() throws RemoteException;

    String getVAID() throws RemoteException;

    String getAAID() throws RemoteException;

    boolean isSupported() throws RemoteException;

    boolean isLimited() throws RemoteException;

    void shutDown() throws RemoteException;

    abstract class MsaIdStub extends Binder implements MsaIdProvider {
        public static final String DESCRIPTOR = "msa.MsaIdProvider";
        /**
         * Numbering starts with isSupported rather than following the order the methods are
         * declared in, and callers must use the same numbers.
         */
        public static final int TRANSACTION_isSupported = FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_getOAID = FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_getVAID = FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_getAAID = FIRST_CALL_TRANSACTION + 3;
        public static final int TRANSACTION_isLimited = FIRST_CALL_TRANSACTION + 4;
        public static final int TRANSACTION_shutDown = FIRST_CALL_TRANSACTION + 5;

        /**
         * attachInterface lets queryLocalInterface return this object to callers in the same
         * process.
         */
        public MsaIdStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the six, such as the platform's interface query, go to Binder's
            // default handling.
            if (code < TRANSACTION_isSupported || code > TRANSACTION_shutDown) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException unless the parcel starts with this DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // The no-exception header comes first because the caller reads it before the result.
            reply.writeNoException();
            switch (code) {
                case TRANSACTION_isSupported:
                    // Booleans travel as 1 or 0.
                    reply.writeInt(isSupported() ? 1 : 0);
                    break;
                case TRANSACTION_getOAID:
                    reply.writeString(getOAID());
                    break;
                case TRANSACTION_getVAID:
                    reply.writeString(getVAID());
                    break;
                case TRANSACTION_getAAID:
                    reply.writeString(getAAID());
                    break;
                case TRANSACTION_isLimited:
                    reply.writeInt(isLimited() ? 1 : 0);
                    break;
                // After the range check, only TRANSACTION_shutDown can reach this branch.
                default:
                    shutDown();
                    break;
            }
            return true;
        }
    }
}
