package app.conversation;

/**
 * A chat message being put together before it is sent: its type, its custom info, and for a file
 * its size and extension. An interceptor may take it over and send it later.
 */
public class Conversation {

    public enum MessageType {
        TextMessage,
        VoiceMessage,
        File
    }

    private MessageType messageType;
    private String customInfo;
    private boolean offline;
    private long fileSize;
    private String extension;

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public boolean hasCustomInfo() {
        return customInfo != null;
    }

    /** Marks a message that is kept on the device and not sent yet. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public Conversation copy() {
        Conversation copy = new Conversation();
        copy.messageType = messageType;
        copy.customInfo = customInfo;
        copy.offline = offline;
        copy.fileSize = fileSize;
        copy.extension = extension;
        copy.messageId = messageId;
        copy.edit = edit;
        return copy;
    }

    /** The finished message, as a copy; a message needs a type. */
    public Conversation build() {
        if (messageType == null) {
            throw new IllegalStateException("A message needs a type");
        }
        return copy();
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getExtension() {
        return extension;
    }

    private String messageId;
    private boolean edit;

    /** The id of the message that this one edits or stands for. */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** Marks a message that edits the one named by its message id. */
    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
