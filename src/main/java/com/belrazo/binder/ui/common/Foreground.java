package com.belrazo.binder.ui.common;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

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

    private final java.util.List<ForegroundListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Foreground() {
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
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public boolean isAppInForeground() {
        return isForeground();
    }

    public void addListener(ForegroundListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
