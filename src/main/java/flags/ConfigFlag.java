package flags;

/**
 * A boolean configuration flag: its value, and whether that value was read from its source (a
 * resource) rather than being a default.
 */
public final class ConfigFlag {
    private final boolean value;
    private final boolean loaded;

    public ConfigFlag(boolean value, boolean loaded) {
        this.value = value;
        this.loaded = loaded;
    }

    public boolean getValue() {
        return value;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
