package tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/** Remembers when each file was last opened from the page view, by file id. */
public final class PageTracker {
    public static final PageTracker INSTANCE = new PageTracker();

    private final Map<String, Long> lastOpened = new LinkedHashMap<>();

    private PageTracker() {
    }

    public synchronized void track(String id) {
        if (id != null) {
            lastOpened.put(id, System.currentTimeMillis());
        }
    }
}
