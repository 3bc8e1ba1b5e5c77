/*
 * Reports whether the app is in the foreground, from the process-wide lifecycle. isForeground
 * reads the current state, while one observer, registered on the main thread, passes each start
 * and stop on to every added listener. The single instance is created on the first call to get.
 */
package com.belrazo.binder.ui.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the app is in the foreground, from the process lifecycle.
 */
public final class Foreground {

    public interface ForegroundListener {

        void onBecameForeground();

        void onBecameBackground();
    }

    private static final class InstanceHolder {
        static final Foreground INSTANCE = new Foreground();
    }

    /**
     * The copy-on-write list lets the main-thread callbacks loop over it while listeners are added
     * from another thread; this class has no way to remove one.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

    private Foreground() {
        // Lifecycle observers may only be added on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observe();
        } else {
            // Off the main thread the observer is added later, so a start or stop that happens
            // before the posted task runs is not passed on.
            new Handler(Looper.getMainLooper()).post(this::observe);
        }
    }

    private void observe() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                for (ForegroundListener listener : listeners) {
                    listener.onBecameForeground();
                }
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                for (ForegroundListener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        });
    }

    public static Foreground get() {
        return InstanceHolder.INSTANCE;
    }

    public static Foreground getInstance() {
        return get();
    }

    public boolean isForeground() {
        // The app counts as in the foreground when the process lifecycle is STARTED or RESUMED,
        // the span between the onStart and onStop events that listeners receive.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public boolean isAppInForeground() {
        return isForeground();
    }

    public boolean isBackground() {
        return !isForeground();
    }

    public void addListener(ForegroundListener listener) {
        // Null is ignored; a listener added twice hears each event twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
