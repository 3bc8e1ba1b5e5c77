/*
 * Stand-in for androidx.databinding.ObservableField of the data-binding runtime (not served here):
 * a value holder on top of BaseObservable whose set notifies the callbacks when the value changes.
 * Only the members the project calls are written.
 */
package androidx.databinding;

public class ObservableField<T> extends BaseObservable {

    private T value;

    public ObservableField() {
    }

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /** Stores the value and notifies the callbacks, only when it differs from the one held. */
    public void set(T value) {
        if (value != this.value && (value == null || !value.equals(this.value))) {
            this.value = value;
            notifyChange();
        }
    }
}
