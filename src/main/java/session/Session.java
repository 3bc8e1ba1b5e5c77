package session;

import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.interactor.MxTag;
import app.interactor.MyProfileInteractorImpl;

/**
 * The signed-in user's session as the screens read it: load hands the profile's flows (its tags,
 * key to value) to a callback.
 */
public final class Session {

    private static final Session INSTANCE = new Session();

    private Session() {
    }

    public static Session getInstance() {
        return INSTANCE;
    }

    /** Reads the profile's flows and hands them to the callback, on its handler when it has one. */
    public void load(final Callback callback) {
        if (callback == null) {
            return;
        }
        final Map<String, String> flows = new LinkedHashMap<>();
        List<MxTag> tags = MyProfileInteractorImpl.getInstance().getFlows();
        if (tags != null) {
            for (MxTag tag : tags) {
                flows.put(tag.getKey(), tag.getValue());
            }
        }
        if (callback.handler != null) {
            callback.handler.post(() -> callback.onResult(flows));
        } else {
            callback.onResult(flows);
        }
    }

    /** Receives the flows; a null handler gets them on the caller's thread. */
    public abstract static class Callback {
        final Handler handler;

        public Callback(Handler handler) {
            this.handler = handler;
        }

        public abstract void onResult(Map<String, String> flows);
    }
}
