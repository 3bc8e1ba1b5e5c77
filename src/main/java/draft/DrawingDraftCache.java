package draft;

import java.util.HashMap;
import java.util.Map;

/** Unsaved drawings of the whiteboard, by file id; clear drops the draft of a file. */
public final class DrawingDraftCache {
    public static final DrawingDraftCache INSTANCE = new DrawingDraftCache();

    private final Map<String, Object> drafts = new HashMap<>();

    private DrawingDraftCache() {
    }

    public synchronized void clear(String fileId) {
        drafts.remove(fileId);
    }
}
