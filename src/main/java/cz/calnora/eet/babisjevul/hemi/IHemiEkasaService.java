/*
 * Binder glue for a single call. A client turns its IBinder into this interface with
 * Stub.asInterface. The Proxy then packs the command string into a Parcel and transacts, and
 * Stub.onTransact on the service side unpacks it and calls the service's sendAtCommand. Both sides
 * must use the same DESCRIPTOR and transaction code.
 */
package cz.calnora.eet.babisjevul.hemi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface of the HEMI display service (written as the Java the AIDL tool produces): an AT
 * command for the HEMI QR display, sent by apps bound to "sk.meldelor.ekasa.HEMI_SERVICE".
 */
public interface IHemiEkasaService extends IInterface {

    void sendAtCommand(String cmd) throws RemoteException;

    abstract class Stub extends Binder implements IHemiEkasaService {
        private static final String DESCRIPTOR = "cz.calnora.eet.babisjevul.hemi.IHemiEkasaService";
        /**
         * This is the code the Proxy sends and onTransact tests for. Any other code falls through
         * to super.onTransact.
         */
        static final int TRANSACTION_sendAtCommand = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHemiEkasaService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Inside the service's own process the Stub itself comes back, so calls skip the
            // Parcel path. From another process the binder is wrapped in a Proxy.
            if (iin instanceof IHemiEkasaService) return (IHemiEkasaService) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_sendAtCommand) {
                // Checks the interface token that the Proxy writes first. After it, the string has
                // to be read in the same order it was written.
                data.enforceInterface(DESCRIPTOR);
                sendAtCommand(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHemiEkasaService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendAtCommand(String cmd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmd);
                    // Flags 0 make the call wait for the reply. readException then rethrows an
                    // exception reported by the service side, and the finally block recycles both
                    // parcels even when transact throws.
                    remote.transact(TRANSACTION_sendAtCommand, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
