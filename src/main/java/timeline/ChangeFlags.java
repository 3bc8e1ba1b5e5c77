package timeline;

/**
 * What changed in the chat list since its last full load (bits of the created, updated and
 * deleted chats); 0 after a full load.
 */
public class ChangeFlags {

    private int flags;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }
}
