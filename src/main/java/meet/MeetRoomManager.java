/*
 * A process-wide singleton, created lazily through the holder class. start creates one interactor
 * and fills the binder list from a single fetch. stop releases the interactor and empties the
 * list. Reads return a copy, and the interactor, the list and all three public methods are guarded
 * by the manager's monitor.
 */
package meet;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.model2.UserBinder;

/**
 * Keeps the user's meets while the user is online: started when the client goes online, stopped at
 * logout.
 */
public final class MeetRoomManager {
    private static final String TAG = "MeetRoomManager";

    private static final class InstanceHolder {
        static final MeetRoomManager INSTANCE = new MeetRoomManager();
    }

    private UserMeetsInteractor interactor;
    /**
     * Filled only by the fetch callback, which locks the manager because it may run on another
     * thread.
     */
    private final List<UserBinder> binders = new ArrayList<>();

    private MeetRoomManager() {
    }

    public static MeetRoomManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A second start while started does nothing.
     */
    public synchronized void start() {
        // The interactor doubles as the started flag.
        if (interactor != null) {
            return;
        }
        interactor = new UserMeetsInteractor();
        interactor.fetchAllBinders(new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> result) {
                synchronized (MeetRoomManager.this) {
                    // Replaces the list with the fetched set rather than merging; a null result
                    // leaves the list empty.
                    binders.clear();
                    if (result != null) {
                        binders.addAll(result);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // A failed fetch keeps the interactor, so start stays a no-op until stop runs.
                Log.w(TAG, "start: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public synchronized void stop() {
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }
        binders.clear();
    }

    public synchronized List<UserBinder> getBinders() {
        // A copy, so callers may iterate or change it without holding the lock.
        return new ArrayList<>(binders);
    }
}
