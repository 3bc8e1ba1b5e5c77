package app.livedata;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each wrapped observer remembers the version at registration and only forwards values set after
 * it. For example, if version is 2 at registration, the next setValue makes it 3 and that value is
 * delivered, but the value held at version 2 is not.
 */
public class SingleEventLiveData<T> extends LiveData<T> {

    @SuppressWarnings("WeakerAccess")
    protected boolean allowNull;
    /**
     * Starts at -1, so a wrapper registered with -1 forwards any value once setValue has run.
     */
    private final AtomicInteger version = new AtomicInteger(-1);

    class ChangeOnlyObserver implements Observer<T> {
        private final Observer<? super T> observer;
        private int lastVersion;

        public ChangeOnlyObserver(Observer<? super T> observer, int version) {
            this.observer = observer;
            this.lastVersion = version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChangeOnlyObserver that = (ChangeOnlyObserver) o;
            // Equality uses only the wrapped observer, so a new wrapper around the same observer
            // matches one already registered.
            return Objects.equals(observer, that.observer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(observer);
        }

        @Override
        public void onChanged(T t) {
            if (version.get() > lastVersion) {
                // Null values are dropped unless allowNull is set.
                if (t != null || allowNull) {
                    observer.onChanged(t);
                }
            }
        }
    }

    private SingleEventLiveData<T>.ChangeOnlyObserver wrapObserver(final Observer<? super T> observer, int version) {
        return new ChangeOnlyObserver(observer, version);
    }

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        super.observe(owner, wrapObserver(observer, version.get()));
    }

    @Override
    public void observeForever(Observer<? super T> observer) {
        super.observeForever(wrapObserver(observer, version.get()));
    }

    @Override
    public void removeObserver(Observer<? super T> observer) {
        if (observer.getClass().isAssignableFrom(ChangeOnlyObserver.class)) {
            super.removeObserver(observer);
        } else {
            super.removeObserver(wrapObserver(observer, -1));
        }
    }

    @Override
    protected void setValue(T value) {
        // The version is bumped before the value passes on, so wrappers compare against the new
        // version.
        version.getAndIncrement();
        super.setValue(value);
    }

    public void observeAll(LifecycleOwner owner, Observer<T> observer) {
        // Registers with -1, so the value current at registration is delivered as well.
        super.observe(owner, wrapObserver(observer, -1));
    }

}
