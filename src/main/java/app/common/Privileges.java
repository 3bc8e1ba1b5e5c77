package app.common;

/**
 * The privilege bits that a board grants to one role (owner, editor or viewer).
 */
public class Privileges {
    private final long flags;

    public Privileges(long flags) {
        this.flags = flags;
    }

    public long getFlags() {
        return flags;
    }
}
