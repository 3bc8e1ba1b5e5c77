/*
 * Stand-in for the app store's split install manager (feature delivery), which no registry here
 * serves. No store is reached from this device: no split is installed, and each install request
 * opens a session whose state turns to failed (6) right after.
 */
package n5;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import I4.l_2;

public final class b_2 {
    private final List<f_2> listeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final Handler handler = new Handler(Looper.getMainLooper());

    b_2() {
    }

    /** The installed modules: none. */
    public Set<String> c() {
        return Collections.emptySet();
    }

    /** Registers a listener of install states. */
    public void b(f_2 listener) {
        listeners.add(listener);
    }

    /** Starts an install: the session id now, its failed state next on the main thread. */
    public l_2<Integer> a(d_2 request) {
        final int sessionId = sessionIds.incrementAndGet();
        handler.post(() -> {
            e_2 state = new e_2(sessionId, 6);
            for (f_2 listener : listeners) {
                listener.a(state);
            }
        });
        return l_2.forResult(sessionId);
    }
}
