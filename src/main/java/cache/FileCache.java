package cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local copies of files, by file id: an entry is dropped when its file goes away.
 */
public final class FileCache {

    /** Local path of a file, by file id. */
    public static final Map<String, String> cache = new ConcurrentHashMap<>();

    private FileCache() {
    }
}
