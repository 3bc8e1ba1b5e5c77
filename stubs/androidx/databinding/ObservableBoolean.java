/*
 * Stand-in for androidx.databinding.ObservableBoolean of the data-binding runtime (not served
 * here): a boolean on top of BaseObservable whose set notifies the callbacks when the value
 * changes. Only the members the project calls are written.
 */
package androidx.databinding;

public class ObservableBoolean extends BaseObservable {

    private boolean value;

    public ObservableBoolean() {
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
