/*
 * Defines a one-method binder interface that delivers an int result code plus an optional Bundle,
 * either within one process or across processes. The stub side receives transaction code 1,
 * unpacks the code and bundle, and calls its own sendResult implementation. The proxy side packs
 * the same fields and sends them one way. asInterface chooses between the two: a local object
 * registered under the descriptor is used directly, and any other binder is wrapped in a proxy.
 */
package os.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    public static abstract class IResultReceiverStub extends Binder implements IResultReceiver {
        private static class IResultReceiverProxy implements IResultReceiver {
            private IBinder remote;

            IResultReceiverProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            // writes the same layout that onTransact reads for code 1
            public void sendResult(int i, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    data.writeInt(i);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way with no reply parcel, so the caller does not wait for the receiver
                    // to handle the result.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public IResultReceiverStub() {
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IResultReceiver)) ? new IResultReceiverProxy(iBinder) : (IResultReceiver) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only codes from 1 to 16777215 have their interface token checked; any other code
            // skips the check and goes to the switch.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface("android.support.v4.os.IResultReceiver");
            }
            switch (i) {
                case 1598968902:
                    // Answers with the descriptor string in the reply parcel.
                    parcel2.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                case 1:
                    // Reads the fields in the order the proxy wrote them: result code first, then
                    // the flagged bundle.
                    sendResult(parcel.readInt(), (Bundle) ParcelHelper.readNullableParcelable(parcel, Bundle.CREATOR));
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }

    public static class ParcelHelper {
        /**
         * A leading int marks presence: 0 gives null, and any other value means a parcelable
         * follows. This matches the 0 or 1 that sendResult writes.
         */
        private static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
    }

    void sendResult(int i, Bundle bundle) throws RemoteException;
}
