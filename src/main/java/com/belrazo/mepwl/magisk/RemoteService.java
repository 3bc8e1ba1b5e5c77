/*
 * Defines a binder interface of three calls that each return an int, with a stub for the serving
 * side and a proxy for callers. A caller hands an IBinder to asInterface and gets the local object
 * when the binder lives in the same process, or a proxy otherwise. Each proxy call writes the
 * interface token, sends a fixed transaction code and reads an exception marker and an int.
 * onTransact checks the token, dispatches the code to the subclass's method and writes the reply
 * in that same order, so both sides must agree on the descriptor and the codes.
 */
package com.belrazo.mepwl.magisk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    int getVersion() throws RemoteException;
    int getStatus() throws RemoteException;
    int getState() throws RemoteException;

    abstract class RemoteServiceStub extends Binder implements RemoteService {
        /**
         * Interface token written by the proxy and checked by the stub; if the two sides differ,
         * enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.belrazo.mepwl.magisk.IRemoteService";

        /** Construct the stub and attach it to the interface. */
        public RemoteServiceStub() {
            // Registering the local interface lets queryLocalInterface on this binder return this
            // object, so same-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.belrazo.mepwl.magisk.IRemoteService interface,
         * generating a proxy if needed.
         */
        public static RemoteService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder is local and was attached under the same descriptor;
            // any other binder is wrapped in a proxy that calls over IPC.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RemoteService))) {
                return ((RemoteService) iin);
            }
            return new RemoteServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call in the user transaction range carries the interface token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // The descriptor query code lies outside the checked range, so it is answered
                // without an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    int _result = this.getVersion();
                    // Reply order, the no-exception marker and then the int, must match what the
                    // proxy reads with readException and readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    int _result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getState: {
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not handled above fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class RemoteServiceProxy implements com.belrazo.mepwl.magisk.RemoteService {
            private final IBinder remote;

            RemoteServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getVersion() throws RemoteException {
                int _result;
                // Pooled parcels are recycled in finally so they go back to the pool even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    remote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    // Rethrows here an exception that the serving side wrote into the reply.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getStatus() throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getState() throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; changing or reordering them breaks
         * callers that use the old numbering.
         */
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
