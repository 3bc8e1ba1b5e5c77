/*
 * Makes a result callback parcelable so it can be handed to another process. Writing it stores a
 * binder; reading it back gives an object that forwards results to that binder. The first write on
 * an object with no receiver creates a local stub. That stub's sendResult calls onReceiveResult,
 * posted to the handler when one is set, otherwise directly on the calling thread.
 */
package os.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        public ResultReceiver[] newArray(int i) {
            return new ResultReceiver[i];
        }
    };
    final Handler handler;
    final boolean local;
    IResultReceiver receiver;

    class LocalReceiverStub extends IResultReceiver.IResultReceiverStub {
        LocalReceiverStub() {
        }

        public void sendResult(int i, Bundle bundle) {
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(ResultReceiver.this.new ResultDelivery(i, bundle));
            } else {
                ResultReceiver.this.onReceiveResult(i, bundle);
            }
        }
    }

    class ResultDelivery implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDelivery(int i, Bundle bundle) {
            this.resultCode = i;
            this.resultData = bundle;
        }

        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    ResultReceiver(Parcel parcel) {
        this.local = false;
        this.handler = null;
        // A receiver read from a parcel has no handler. It holds whatever interface asInterface
        // finds for the binder: the local stub itself, or a proxy to it.
        this.receiver = IResultReceiver.IResultReceiverStub.asInterface(parcel.readStrongBinder());
    }

    /**
     * Empty by default; subclasses override it to handle delivered results.
     */
    protected void onReceiveResult(int i, Bundle bundle) {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Locked so concurrent writes create at most one stub, and every parcel written from this
        // object carries the same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new LocalReceiverStub();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
