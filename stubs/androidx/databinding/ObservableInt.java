/*
 * Stand-in for androidx.databinding.ObservableInt of the data-binding runtime (not served here):
 * an int on top of BaseObservable whose set notifies the callbacks when the value changes.
 * Only the members the project calls are written.
 */
package androidx.databinding;

public class ObservableInt extends BaseObservable {

    private int value;

    public ObservableInt() {
    }

    public int get() {
        return value;
    }

    public void set(int value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
