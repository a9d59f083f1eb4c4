package com.renritra.msa.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import msa.MsaIdProvider;

/**
 * Bound service that answers identifier queries through the MsaIdStub binder.
 */
public class MsaIdService extends Service {


    @Override
    public IBinder onBind (Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            bundle.getString("com.bun.msa.param.pkgname");
        }
        // Every bind gets the same binder instance, whatever extras the intent carries.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private final MsaIdProvider.MsaIdStub binder = new MsaIdProvider.MsaIdStub() {

        @Override
        public void shutDown() throws RemoteException {
            // A remote shutDown stops this service.
            stopSelf();
        }

        @Override
        public String getOAID() throws RemoteException {
            // Each identifier getter returns a fixed string, so every caller sees the same values.
            return "ABCDEFGHIJ";
        }

        @Override
        public boolean isSupported() throws RemoteException {
            // Always reports support, and isLimited always reports false.
            return true;
        }

        @Override
        public String getVAID() throws RemoteException {
            return "0987654321";
        }

        @Override
        public String getAAID() throws RemoteException {
            return "1234567890";
        }



        @Override
        public boolean isLimited() throws RemoteException {
            return false;
        }
    };

}
