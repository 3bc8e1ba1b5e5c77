package app.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the app keeps per board between screens, keyed by board id. A screen that leaves a board,
 * or that has just marked it read, clears that board's entry.
 */
public final class BaseInteractor {

    private final Map<String, Object> boards = new ConcurrentHashMap<>();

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

    private static class InstanceHolder {
        private static final BaseInteractor instance = new BaseInteractor();
    }
}
