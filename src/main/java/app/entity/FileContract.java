package app.entity;

/**
 * A file of a chat, named by the chat and the sequence of the feed that holds it.
 */
public class FileContract {

    private final ChatContract chat;
    private final String feedSequence;

    public FileContract(ChatContract chat, String feedSequence) {
        this.chat = chat;
        this.feedSequence = feedSequence;
    }

    public ChatContract getChat() {
        return chat;
    }

    /** The sequence of the feed that holds the file. */
    public String getFeedId() {
        return feedSequence;
    }
}
