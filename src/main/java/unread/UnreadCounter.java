package unread;

import java.util.HashMap;
import java.util.Map;

/**
 * The unread counts of the user's binders as the home screen last saw them: a binder the user
 * opens is cleared at once, and refresh drops the counts so they are read anew from the binders.
 */
public final class UnreadCounter {

    private static final UnreadCounter INSTANCE = new UnreadCounter();

    private final Map<String, Integer> counts = new HashMap<>();

    private UnreadCounter() {
    }

    public static UnreadCounter getInstance() {
        return INSTANCE;
    }

    /** The binder was read: its count is zero until the next refresh. */
    public synchronized void clear(String boardId) {
        if (boardId != null) {
            counts.put(boardId, 0);
        }
    }

    /** Forgets the counts kept, so the binders' own counts apply again. */
    public synchronized void refresh() {
        counts.clear();
    }
}
