package app.core;

/**
 * Whether the signer list being edited has unsaved changes; the signer screen marks it on every
 * add, remove, reorder and reassignment.
 */
public final class EditSession {
    private static EditSession instance;

    private boolean modified;

    public static synchronized EditSession getInstance() {
        if (instance == null) {
            instance = new EditSession();
        }
        return instance;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
