package attachment;

/**
 * The attachment picker of the chat input: the listener is the screen that hears what was picked.
 */
public final class AttachmentPicker {

    private AttachmentPicker() {
    }

    public interface Listener {
    }
}
