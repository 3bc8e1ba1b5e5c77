package app.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the app keeps per board between screens, keyed by board id. A screen that leaves a board,
 * or that has just marked it read, clears that board's entry.
 */
public final class BaseInteractor {

    private final Map<String, Object> boards = new ConcurrentHashMap<>();

    /** The key of the meet that is ringing now; null when none rings. */
    private volatile String ringingMeetKey;

    private BaseInteractor() {
    }

    public static BaseInteractor getInstance() {
        return InstanceHolder.instance;
    }

    public void clearBoard(String boardId) {
        if (boardId != null) {
            boards.remove(boardId);
        }
    }

    public void setRingingMeetKey(String meetKey) {
        this.ringingMeetKey = meetKey;
    }

    private static class InstanceHolder {
        private static final BaseInteractor instance = new BaseInteractor();
    }
}
